/*
 * A project-level service that plugs the Zend Debugger driver into the external-connection
 * handling of its base class. getInstance fetches it from the project, and getDriver is its only
 * Zend-specific part.
 */
package com.jetbrains.php.debug.zend.connection;

import com.intellij.openapi.components.Service;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.debug.common.PhpDebugDriver;
import com.jetbrains.php.debug.connection.PhpDebugExternalConnectionsProjectManager;
import com.jetbrains.php.debug.zend.debugger.ZendDebuggerDriver;

import org.jetbrains.annotations.NotNull;

/**
 * The project's queue of incoming Zend Debugger connections, each debugged in a session of its own.
 */
@Service(Service.Level.PROJECT)
public final class ZendDebuggerExternalConnectionsProjectManager extends PhpDebugExternalConnectionsProjectManager<ZendDebuggerConnection> {
  public ZendDebuggerExternalConnectionsProjectManager(@NotNull Project project) {
    super(project);
  }

  public static ZendDebuggerExternalConnectionsProjectManager getInstance(@NotNull Project project) {
    return project.getService(ZendDebuggerExternalConnectionsProjectManager.class);
  }

  @Override
  protected PhpDebugDriver<ZendDebuggerConnection> getDriver() {
    // Returns the same shared driver instance on every call.
    return ZendDebuggerDriver.INSTANCE;
  }
}
