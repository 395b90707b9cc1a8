/*
 * A PHP debug process that, once its session is initialized, polls the connection manager every
 * 100 ms on a pooled thread. When the process is neither connected nor stopped, it takes the
 * manager's current connection. It connects to that connection, or detaches it with a skipped-path
 * message if ignoreConnection rejects it. Polling reschedules itself until both the process and
 * the session are stopped. The manager and the polling alarm are disposed together with this
 * process.
 */
package com.jetbrains.php.debug.common;

import com.intellij.execution.ui.ConsoleView;
import com.intellij.openapi.util.Disposer;
import com.intellij.util.Alarm;
import com.intellij.xdebugger.XDebugSession;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.debug.connection.PhpDebugConnection;
import com.jetbrains.php.debug.connection.PhpDebugConnectionManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpIdeDebugProcess<S extends PhpDebugConnection> extends PhpDebugProcess<S> {
  private final String mySessionId;
  protected final PhpDebugConnectionManager<S> myConnectionsManager;
  private final Alarm myAlarm;
  private final Object myLock = new Object();

  protected PhpIdeDebugProcess(@NotNull XDebugSession session,
                               @NotNull String sessionId,
                               @NotNull PhpDebugConnectionManager<S> debugConnectionsManager,
                               @NotNull PhpDebugDriver<S> driver,
                               @NotNull PhpDebugStrategy strategy,
                               @Nullable ConsoleView console) {
    this(session, sessionId, debugConnectionsManager, driver, strategy, console, false);
  }

  protected PhpIdeDebugProcess(@NotNull XDebugSession session,
                               @NotNull String sessionId,
                               @NotNull PhpDebugConnectionManager<S> debugConnectionsManager,
                               @NotNull PhpDebugDriver<S> driver,
                               @NotNull PhpDebugStrategy strategy,
                               @Nullable ConsoleView console,
                               boolean withExternalStdout) {
    super(session, driver, strategy, console, withExternalStdout);
    // Registering the manager as a child disposable means disposing this process also disposes the
    // manager.
    Disposer.register(this, debugConnectionsManager);
    mySessionId = sessionId;
    myConnectionsManager = debugConnectionsManager;
    // The alarm has this process as its parent disposable, so disposing the process ends polling;
    // updateConnection checks isDisposed before scheduling.
    myAlarm = new Alarm(Alarm.ThreadToUse.POOLED_THREAD, this);
  }

  /**
   * Connected wins over stopped; otherwise the message names the session id the process is still
   * waiting for.
   */
  public String getCurrentStateMessage() {
    if (isConnected()) {
      return PhpBundle.message("debug.process.status.connected");
    }
    if (getSession().isStopped()) {
      return PhpBundle.message("debug.process.status.disconnected");
    }
    return PhpBundle.message("debug.process.status.wait", getSessionIdName(), mySessionId);
  }

  @Override
  public void sessionInitialized() {
    super.sessionInitialized();
    updateConnection();
  }

  public void updateConnection() {
    if (myAlarm.isDisposed()) {
      return;
    }
    // Cancelling first keeps at most one poll pending even if updateConnection is called again
    // before the previous request runs.
    myAlarm.cancelAllRequests();
    myAlarm.addRequest(() -> {
      @Nullable S currentConnection = null;
      // The state check and the fetch happen together under myLock, so a connection is read only
      // while the process is neither connected nor stopped.
      synchronized (myLock) {
        if (!isConnected() && !isStopped()) {
          currentConnection = myConnectionsManager.getCurrentConnection();
        }
      }

      if (currentConnection != null) {
        // Ignored connections are detached, with a message carrying their file path, instead of
        // being connected.
        if (ignoreConnection(currentConnection)) {
          //noinspection DataFlowIssue
          currentConnection.startDetach(new PhpDetachReasonMessage.FileIsUnderSkippedPathOrPhpInfoHelperScript(currentConnection.getFilePath())
                                          .getMessage());
        }
        else {
          connect(currentConnection);
        }
      }

      // The poll reschedules itself unless both the process and its session report stopped; for
      // example, a stopped process whose session is still running keeps polling.
      if (!isStopped() || !getSession().isStopped()) {
        updateConnection();
      }
    }, 100);
  }

  /**
   * Hook for subclasses; this default ignores nothing, so every connection found is connected.
   */
  protected boolean ignoreConnection(@NotNull S currentConnection) {
    return false;
  }
}
