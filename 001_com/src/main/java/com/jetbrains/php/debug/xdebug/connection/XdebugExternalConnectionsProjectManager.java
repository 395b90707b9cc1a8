/*
 * A project service whose queueing of incoming connections and starting of sessions live in the
 * shared base class. This subclass only passes the project on and names the Xdebug driver the
 * sessions use.
 */
package com.jetbrains.php.debug.xdebug.connection;

import com.intellij.openapi.components.Service;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.debug.common.PhpDebugDriver;
import com.jetbrains.php.debug.connection.PhpDebugExternalConnectionsProjectManager;
import com.jetbrains.php.debug.xdebug.debugger.XdebugDriver;

import org.jetbrains.annotations.NotNull;

/**
 * The project's queue of incoming Xdebug connections, each debugged in a session of its own.
 */
@Service(Service.Level.PROJECT)
public final class XdebugExternalConnectionsProjectManager extends PhpDebugExternalConnectionsProjectManager<XdebugConnection> {
  public XdebugExternalConnectionsProjectManager(@NotNull Project project) {
    super(project);
  }

  public static XdebugExternalConnectionsProjectManager getInstance(@NotNull Project project) {
    return project.getService(XdebugExternalConnectionsProjectManager.class);
  }

  @Override
  protected PhpDebugDriver<XdebugConnection> getDriver() {
    // Every manager returns the same static driver instance, whatever its project.
    return XdebugDriver.INSTANCE;
  }
}
