// Stand-in for the Deployment plug-in's DeploymentPathMapping: a local folder and the path it is deployed to on a server.
package com.jetbrains.plugins.webDeployment.config;

import com.jetbrains.plugins.webDeployment.DeploymentPathUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class DeploymentPathMapping {
  private final String myLocalPath;
  private final String myDeployPath;

  public DeploymentPathMapping(@NotNull String localPath, @NotNull String deployPath) {
    myLocalPath = localPath;
    myDeployPath = deployPath;
  }

  @NotNull
  public String getLocalPath() {
    return myLocalPath;
  }

  @NotNull
  public String getDeployPath() {
    return myDeployPath;
  }

  /** The part of the server path below the deploy path, or null when it is not under it. */
  @Nullable
  public static String getPathRemainderForRemotePath(@NotNull WebServerConfig.RemotePath path, @NotNull WebServerConfig server,
                                                     @NotNull String deployPath) {
    return DeploymentPathUtils.getPathRemainder(deployPath, path.path, true);
  }

  /** The local path the server path is deployed from, or null when this mapping does not cover it. */
  @Nullable
  public String mapToLocalPath(@NotNull WebServerConfig.RemotePath path, @NotNull WebServerConfig server) {
    String remainder = getPathRemainderForRemotePath(path, server, myDeployPath);
    return remainder == null ? null : DeploymentPathUtils.join(myLocalPath, remainder, '/');
  }
}
