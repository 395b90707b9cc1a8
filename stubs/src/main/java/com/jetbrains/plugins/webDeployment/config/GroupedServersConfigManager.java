// Stand-in for the Deployment plug-in's GroupedServersConfigManager: a project's deployment servers (a project service; none unless
// configured).
package com.jetbrains.plugins.webDeployment.config;

import com.intellij.openapi.components.Service;
import com.intellij.openapi.project.Project;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;

@Service(Service.Level.PROJECT)
public final class GroupedServersConfigManager {
  /**
   * Nothing here fills this list; it stays empty.
   */
  private final List<WebServerConfig> myServers = new CopyOnWriteArrayList<>();

  public static GroupedServersConfigManager getInstance(@NotNull Project project) {
    return project.getService(GroupedServersConfigManager.class);
  }

  /** The servers, those of groups included. */
  @NotNull
  public List<WebServerConfig> getFlattenedServers() {
    return List.copyOf(myServers);
  }
}
