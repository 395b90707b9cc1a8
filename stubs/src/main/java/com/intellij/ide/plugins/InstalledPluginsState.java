// Stand-in for the platform's InstalledPluginsState: the plug-ins installed while the IDE runs (active after a restart).
package com.intellij.ide.plugins;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.extensions.PluginId;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@Service(Service.Level.APP)
public final class InstalledPluginsState {
  private final Set<PluginId> installed = ConcurrentHashMap.newKeySet();

  public static InstalledPluginsState getInstance() {
    return ApplicationManager.getApplication().getService(InstalledPluginsState.class);
  }

  public void onPluginInstall(PluginId id) {
    installed.add(id);
  }

  public boolean wasInstalled(PluginId id) {
    return installed.contains(id);
  }
}
