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
public final class PublishConfig implements Cloneable {
  /**
   * Nothing here adds mappings, so every lookup finds none, unlike a configured server in the
   * plug-in.
   */
  private final Map<String, List<DeploymentPathMapping>> myMappings = new ConcurrentHashMap<>();
  private boolean myOverwriteAll = true;
  private int myFilePermissions = -1;

  /** A copy whose settings can change without touching this one (the mappings are shared, read only). */
  @Override
  public PublishConfig clone() {
    try {
      return (PublishConfig)super.clone();
    }
    catch (CloneNotSupportedException e) {
      throw new AssertionError(e);
    }
  }

  public void setOverwriteAll(boolean overwriteAll) {
    myOverwriteAll = overwriteAll;
  }

  /** Permissions set on uploaded files (-1: leave as the server makes them). */
  public void setFilePermissions(int filePermissions) {
    myFilePermissions = filePermissions;
  }

  /** The deployable's mapping whose local folder is the nearest one holding the local path (with its length), or a pair of nulls. */
  @NotNull
  public Pair<DeploymentPathMapping, Integer> getNearestMappingForLocal(@NotNull String localPath, boolean ignoreExcluded, boolean b1,
                                                                       boolean b2, @NotNull Deployable deployable) {
    DeploymentPathMapping nearest = null;
    for (DeploymentPathMapping mapping : getPathMappings(deployable.getId())) {
      if (DeploymentPathUtils.getPathRemainder(mapping.getLocalPath(), localPath, true) != null &&
          (nearest == null || mapping.getLocalPath().length() > nearest.getLocalPath().length())) {
        nearest = mapping;
      }
    }
    return nearest == null ? Pair.empty() : Pair.create(nearest, nearest.getLocalPath().length());
  }

  /** The URL path the local path is served under on the deployable, or null when no mapping serves it. */
  @org.jetbrains.annotations.Nullable
  public String mapToWebPath(@NotNull String localPath, @NotNull Deployable deployable) {
    DeploymentPathMapping mapping = getNearestMappingForLocal(localPath, false, true, true, deployable).getFirst();
    return mapping == null ? null : mapping.mapToWebPath(localPath);
  }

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
