// Stand-in for the Deployment plug-in's PublishConfig: a project's path mappings per deployment server (a project service).
package com.jetbrains.plugins.webDeployment.config;

import com.intellij.openapi.components.Service;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.jetbrains.plugins.webDeployment.DeploymentPathUtils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

@Service(Service.Level.PROJECT)
public final class PublishConfig {
  private final Map<String, List<DeploymentPathMapping>> myMappings = new ConcurrentHashMap<>();

  public static PublishConfig getInstance(@NotNull Project project) {
    return project.getService(PublishConfig.class);
  }

  @NotNull
  public List<DeploymentPathMapping> getPathMappings(@NotNull String serverId) {
    return myMappings.getOrDefault(serverId, List.of());
  }

  /**
   * The server's mapping whose deploy path is the nearest folder above the path (with how many characters of the path it covers), or a
   * pair of nulls.
   */
  @NotNull
  public Pair<DeploymentPathMapping, Integer> getNearestMappingDeploy2Local(@NotNull WebServerConfig.RemotePath path, boolean ignoreExcluded,
                                                                            @NotNull WebServerConfig server) {
    DeploymentPathMapping nearest = null;
    for (DeploymentPathMapping mapping : getPathMappings(server.getId())) {
      if (DeploymentPathUtils.getPathRemainder(mapping.getDeployPath(), path.path, true) != null &&
          (nearest == null || mapping.getDeployPath().length() > nearest.getDeployPath().length())) {
        nearest = mapping;
      }
    }
    return nearest == null ? Pair.empty() : Pair.create(nearest, nearest.getDeployPath().length());
  }
}
