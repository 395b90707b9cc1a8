// Stand-in for the Deployment plug-in's FileTransferConfig: how and under which root folder a deployment server's files are reached.
package com.jetbrains.plugins.webDeployment.config;

import org.jetbrains.annotations.NotNull;

public final class FileTransferConfig {
  /** Which of the plug-in's views a transfer or browse is started from. */
  public enum Origin { Default }

  private final AccessType myAccessType;
  private final String myRootFolder;

  public FileTransferConfig(@NotNull AccessType accessType, @NotNull String rootFolder) {
    myAccessType = accessType;
    myRootFolder = rootFolder;
  }

  @NotNull
  public AccessType getAccessType() {
    return myAccessType;
  }

  @NotNull
  public String getRootFolder() {
    return myRootFolder;
  }
}
