// Stand-in for the Deployment plug-in's AccessType: how a deployment server's files are reached (a protocol, or a local or mounted
// folder).
package com.jetbrains.plugins.webDeployment.config;

public enum AccessType {
  FTP, FTPS, SFTP, WEBDAV, MOUNT;

  public String getTitle() {
    return this == MOUNT ? "Local or mounted folder" : name();
  }

  public boolean isProtocolBased() {
    return this != MOUNT;
  }
}
