// Stand-in for the platform's PluginManager: the plugins the launcher loaded.
package com.intellij.ide.plugins;

import com.intellij.openapi.extensions.PluginId;

public final class PluginManager {
  private PluginManager() {
  }

  public static IdeaPluginDescriptor[] getPlugins() {
    return PluginManagerCore.getLoadedPlugins().stream()
      .map(plugin -> (IdeaPluginDescriptor)() -> PluginId.getId(plugin.getPluginId()))
      .toArray(IdeaPluginDescriptor[]::new);
  }
}
