/*
 * An Xdebug server whose sessions come from a socket that dials the cloud proxy for this user id
 * and host. The port is supplied later, when listening starts.
 */
package com.jetbrains.php.debug.xdebug.cloud.connection;

import com.intellij.openapi.Disposable;
import com.jetbrains.php.debug.xdebug.connection.XdebugServer;

import org.jetbrains.annotations.NotNull;

/**
 * The Xdebug server whose sessions come through Xdebug Cloud.
 */
public class XdebugCloudServer extends XdebugServer {
  public XdebugCloudServer(@NotNull String cloudId, @NotNull String host, @NotNull Disposable parentDisposable) {
    super(new XdebugCloudSocket(cloudId, host), parentDisposable);
  }

  @Override
  public String getDescriptiveName() {
    return "Xdebug Cloud";
  }
}
