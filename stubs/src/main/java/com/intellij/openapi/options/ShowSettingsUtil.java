// Stand-in for the platform's ShowSettingsUtil: settings pages in a plain modal Swing dialog whose OK applies them;
// without a screen nothing is shown and nothing changes.
package com.intellij.openapi.options;

import com.intellij.openapi.project.Project;

import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import java.awt.GraphicsEnvironment;

public class ShowSettingsUtil {
  private static final ShowSettingsUtil INSTANCE = new ShowSettingsUtil();

  public static ShowSettingsUtil getInstance() {
    return INSTANCE;
  }

  public void showSettingsDialog(Project project, ConfigurableGroup... groups) {
    JTabbedPane pages = new JTabbedPane();
    java.util.List<Configurable> all = new java.util.ArrayList<>();
    for (ConfigurableGroup group : groups) {
      for (Configurable configurable : group.configurables()) {
        pages.addTab(configurable.getDisplayName(), configurable.createComponent());
        all.add(configurable);
      }
    }
    try {
      if (showDialog(pages, "Settings")) {
        for (Configurable configurable : all) {
          if (configurable.isModified()) configurable.apply();
        }
      }
    }
    catch (ConfigurationException e) {
      throw new IllegalStateException(e.getMessage(), e);
    }
    finally {
      all.forEach(Configurable::disposeUIResources);
    }
  }

  /** Shows the registered settings page of that class (all the pages when none is of it). */
  public <T extends Configurable> void showSettingsDialog(Project project, Class<T> configurableClass) {
    showSettingsDialog(project, registered(project, configurableClass::isInstance));
  }

  /** Shows the registered settings page of that name (all the pages when none is named so). */
  public void showSettingsDialog(Project project, String nameToSelect) {
    showSettingsDialog(project, registered(project, c -> nameToSelect.equals(c.getDisplayName())));
  }

  private static ConfigurableGroup[] registered(Project project, java.util.function.Predicate<Configurable> selected) {
    ConfigurableGroup[] groups = com.intellij.ide.actions.ShowSettingsUtilImpl.getConfigurableGroups(project, true);
    java.util.List<Configurable> chosen = new java.util.ArrayList<>();
    for (ConfigurableGroup group : groups) {
      for (Configurable configurable : group.configurables()) {
        if (selected.test(configurable)) chosen.add(configurable);
      }
    }
    return chosen.isEmpty() ? groups : new ConfigurableGroup[]{new ConfigurableGroup("Settings", chosen)};
  }

  public boolean editConfigurable(Project project, Configurable configurable) {
    return editConfigurable(project, configurable, null);
  }

  /** Like editConfigurable, running the initialization once the page's component is made, before it is shown. */
  public boolean editConfigurable(Project project, Configurable configurable, Runnable advancedInitialization) {
    try {
      javax.swing.JComponent component = configurable.createComponent();
      if (advancedInitialization != null) advancedInitialization.run();
      if (!showDialog(component, configurable.getDisplayName())) return false;
      if (configurable.isModified()) configurable.apply();
      return true;
    }
    catch (ConfigurationException e) {
      throw new IllegalStateException(e.getMessage(), e);
    }
  }

  private static boolean showDialog(Object content, String title) {
    if (GraphicsEnvironment.isHeadless()) return false;
    return JOptionPane.showConfirmDialog(null, content, title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION;
  }

  /** The name of the menu item that opens the settings dialog. */
  public static String getSettingsMenuName() {
    return "Settings";
  }
}
