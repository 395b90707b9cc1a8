// Stand-in for the platform's PluginInfoDetector: finds the plug-in whose class loader loaded a class.
package com.intellij.internal.statistic.utils;

import com.intellij.ide.plugins.IdeaPluginDescriptorImpl;
import com.intellij.ide.plugins.PluginManagerCore;

public final class PluginInfoDetectorKt {
  private PluginInfoDetectorKt() {
  }

  public static PluginInfo getPluginInfo(Class<?> aClass) {
    for (IdeaPluginDescriptorImpl plugin : PluginManagerCore.getLoadedPlugins()) {
      if (plugin.getClassLoader() == aClass.getClassLoader() && plugin.getClassLoader() != PluginInfoDetectorKt.class.getClassLoader()) {
        return new PluginInfo(plugin.getPluginId());
      }
    }
    return new PluginInfo(null);
  }
}
