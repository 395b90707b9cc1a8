// Stand-in for the platform's plug-ins settings page: the loaded plug-ins in a plain list.
package com.intellij.ide.plugins;

import com.intellij.openapi.options.Configurable;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollPane;

public final class PluginManagerConfigurable implements Configurable {
  private JComponent component;

  @Override
  public String getDisplayName() {
    return "Plugins";
  }

  @Override
  public JComponent createComponent() {
    if (component == null) {
      String[] names = PluginManagerCore.getLoadedPlugins().stream().map(p -> p.getName() + " (" + p.getPluginId() + ")").toArray(String[]::new);
      component = new JScrollPane(new JList<>(names));
    }
    return component;
  }

  /** There is no marketplace here: the page keeps listing the loaded plug-ins. */
  public void openMarketplaceTab(String query) {
  }

  @Override
  public void disposeUIResources() {
    component = null;
  }
}
