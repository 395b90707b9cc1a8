// Stand-in for the platform's PluginManager: the plugins the launcher loaded.
package com.intellij.ide.plugins;

import com.intellij.openapi.extensions.PluginId;

public final class PluginManager {
  private PluginManager() {
  }

  private static final PluginManager ourInstance = new PluginManager();

  public static PluginManager getInstance() {
    return ourInstance;
  }

  /** The loaded plugin of this id (every loaded plugin is enabled), or null. */
  public IdeaPluginDescriptor findEnabledPlugin(PluginId id) {
    for (IdeaPluginDescriptor plugin : getPlugins()) {
      if (plugin.getPluginId() == id) return plugin;
    }
    return null;
  }

  public static IdeaPluginDescriptor[] getPlugins() {
    return PluginManagerCore.getLoadedPlugins().stream()
      .map(plugin -> (IdeaPluginDescriptor)() -> PluginId.getId(plugin.getPluginId()))
      .toArray(IdeaPluginDescriptor[]::new);
  }
}
