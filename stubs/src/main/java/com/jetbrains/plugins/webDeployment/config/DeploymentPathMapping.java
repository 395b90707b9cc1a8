// Stand-in for the Deployment plug-in's DeploymentPathMapping: a local folder and the path it is deployed to on a server.
package com.jetbrains.plugins.webDeployment.config;

import com.jetbrains.plugins.webDeployment.DeploymentPathUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class DeploymentPathMapping {
  private final String myLocalPath;
  private final String myDeployPath;
  private final String myWebPath;

  public DeploymentPathMapping(@NotNull String localPath, @NotNull String deployPath) {
    this(localPath, deployPath, null);
  }

  /** With the web path (the URL path the deployed folder is served under), or null when it is not served. */
  public DeploymentPathMapping(@NotNull String localPath, @NotNull String deployPath, @Nullable String webPath) {
    myLocalPath = localPath;
    myDeployPath = deployPath;
    myWebPath = webPath;
  }

  public boolean isWebPathValid() {
    return myWebPath != null && !myWebPath.contains("\\") && !myWebPath.contains(" ");
  }

  /** The server path the local path (under this mapping's local folder) is deployed to. */
  @NotNull
  public WebServerConfig.RemotePath mapToDeployPath(@NotNull String localPath, @NotNull Deployable deployable) {
    String remainder = DeploymentPathUtils.getPathRemainder(myLocalPath, localPath, true);
    return new WebServerConfig.RemotePath(DeploymentPathUtils.join(myDeployPath, remainder == null ? "" : remainder, '/'));
  }

  /** The URL path the local path (under this mapping's local folder) is served under. */
  @Nullable
  public String mapToWebPath(@NotNull String localPath) {
    String remainder = DeploymentPathUtils.getPathRemainder(myLocalPath, localPath, true);
    return remainder == null || myWebPath == null ? null : DeploymentPathUtils.join(myWebPath, remainder, '/');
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
