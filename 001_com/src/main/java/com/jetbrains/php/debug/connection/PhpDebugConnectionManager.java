/*
 * Queues incoming debug connections in arrival order and hands them out first in first out, each
 * connection only once. Disposing detaches every connection still queued. isTouched records
 * whether any connection has ever arrived, which checkTouchedCli uses to warn when none came.
 */
package com.jetbrains.php.debug.connection;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.xdebugger.XDebugSession;
import com.jetbrains.php.debug.PhpDebugUtil;
import com.jetbrains.php.debug.common.PhpDetachReasonMessage;
import com.jetbrains.php.util.connection.ConnectionHandler;

import java.util.Deque;
import java.util.LinkedList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpDebugConnectionManager<C extends PhpDebugConnection> implements ConnectionHandler<C>, Disposable {

  private final Object myLock = new Object();
  private final Deque<C> myDebugConnections = new LinkedList<>();
  private boolean isTouched = false;

  @Override
  public void handle(@NotNull C connection) {
    // Set outside the lock, and never reset by getCurrentConnection or detachConnections.
    isTouched = true;
    synchronized (myLock) {
      myDebugConnections.addLast(connection);
    }
  }

  @Override
  public void dispose() {
    detachConnections();
  }

  public void detachConnections() {
    synchronized (myLock) {
      for (C debugConnection : myDebugConnections) {
        // Each queued connection is told to detach with the project-disposed reason, then the
        // queue is emptied.
        debugConnection.startDetach(PhpDetachReasonMessage.ProjectDisposed.INSTANCE.getMessage());
      }
      myDebugConnections.clear();
    }
  }

  @Nullable
  public C getCurrentConnection() {
    synchronized (myLock) {
      return myDebugConnections.pollFirst();
    }
  }

  public boolean isTouched() {
    return isTouched;
  }

  public void checkTouchedCli(@NotNull Project project, @Nullable String interpreterName) {
    checkTouchedCli(project, interpreterName, null);
  }

  public void checkTouchedCli(@NotNull Project project, @Nullable String interpreterName, @Nullable XDebugSession session) {
    // Warns only when no connection has ever arrived and an interpreter name is given.
    if (!isTouched() && StringUtil.isNotEmpty(interpreterName)) {
      PhpDebugUtil.showFailsToConnectMessage(project, interpreterName, session);
    }
  }
}
