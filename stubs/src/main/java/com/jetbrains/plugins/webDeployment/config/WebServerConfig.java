// Stand-in for the Deployment plug-in's WebServerConfig: a deployment server (its id, name, file transfer and the root path of a mounted
// folder).
package com.jetbrains.plugins.webDeployment.config;

import org.jetbrains.annotations.NotNull;

public final class WebServerConfig implements Deployable {
  private final String myId;
  private final String myName;
  private final FileTransferConfig myFileTransferConfig;
  private final String myRootPath;

  public WebServerConfig(@NotNull String id, @NotNull String name, @NotNull FileTransferConfig fileTransferConfig, @NotNull String rootPath) {
    myId = id;
    myName = name;
    myFileTransferConfig = fileTransferConfig;
    myRootPath = rootPath;
  }

  @Override
  @NotNull
  public AccessType getAccessType() {
    return myFileTransferConfig.getAccessType();
  }

  /** A mounted folder's file URL; for a protocol, its scheme before the root folder (which starts with the host). */
  @Override
  @NotNull
  public String getRootUrl() {
    String root = myFileTransferConfig.getRootFolder();
    AccessType type = getAccessType();
    return type == AccessType.MOUNT ? new java.io.File(root).toURI().toString() : type.name().toLowerCase() + "://" + root;
  }

  @Override
  public boolean needsTransfer() {
    return true;
  }

  @Override
  @NotNull
  public String getId() {
    return myId;
  }

  @Override
  @NotNull
  public String getName() {
    return myName;
  }

  @NotNull
  public FileTransferConfig getFileTransferConfig() {
    return myFileTransferConfig;
  }

  @NotNull
  public RemotePath getRootPath() {
    return new RemotePath(myRootPath);
  }

  /** A path on a deployment server. */
  public static final class RemotePath {
    public final String path;

    public RemotePath(@NotNull String path) {
      this.path = path;
    }
  }
}
