// Stand-in for the platform's PluginInfo: which part of the IDE a class comes from (the platform or a plug-in).
package com.intellij.internal.statistic.utils;

public final class PluginInfo {
  private final String myPluginId;

  PluginInfo(String pluginId) {
    myPluginId = pluginId;
  }

  /** True for a class of the platform itself (the host). */
  public boolean isDevelopedByJetBrains() {
    return myPluginId == null;
  }

  /** Whether the names of its classes may go into usage statistics (only the platform's). */
  public boolean isSafeToReport() {
    return isDevelopedByJetBrains();
  }
}
