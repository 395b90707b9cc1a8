/*
 * Queues external debug connections and opens an IDE debug session for each, keeping the number
 * running at once under the project's configured maximum. Callers add connections with
 * scheduleConnection. While the project's connection accepter reports started, a pooled-thread
 * alarm polls about every 100 ms. Each poll moves the head of the queue into the operating set
 * when there is room and passes it to handleConnection. That method either detaches the connection
 * at once or opens a debug tab on the UI thread, and the tab's session-stop listener frees the
 * slot. myLock guards the enabled flag and both collections. Stopping the accepter or disposing
 * detaches only the still-queued connections.
 */
package com.jetbrains.php.debug.connection;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.Alarm;
import com.intellij.util.PathUtil;
import com.intellij.util.ui.UIUtil;
import com.intellij.xdebugger.XDebugProcess;
import com.intellij.xdebugger.XDebugProcessStarter;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.XDebugSessionListener;
import com.intellij.xdebugger.XDebuggerManager;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.debug.PhpDebugUtil;
import com.jetbrains.php.debug.PhpProjectDebugConfiguration;
import com.jetbrains.php.debug.common.PhpDebugDriver;
import com.jetbrains.php.debug.common.PhpDebugProcess;
import com.jetbrains.php.debug.common.PhpDebugProcessFactory;
import com.jetbrains.php.debug.common.PhpDetachReasonMessage;
import com.jetbrains.php.debug.listener.PhpDebugExternalConnectionsAccepter;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Queues incoming external debug connections of a project and starts debug sessions for them.
 */

@SuppressWarnings({"UnstableApiUsage"})
public abstract class PhpDebugExternalConnectionsProjectManager<C extends PhpDebugConnection> implements Disposable {
  private static final Logger LOG = Logger.getInstance(PhpDebugExternalConnectionsProjectManager.class);

  // Guards myEnabled, myOperatingConnections and myWaitingConnections, which are touched from the
  // message bus, the alarm thread and the UI thread.
  private final Object myLock = new Object();
  private final Project myProject;
  private final Alarm myAlarm;
  // Mirrors the accepter's started state and is written only in accepterStateChanged.
  private boolean myEnabled = false;
  // Connections already handed to handleConnection and not yet released by setDisconnected; its
  // size is the count checked against the maximum.
  private final Set<C> myOperatingConnections = new HashSet<>();
  // FIFO of connections with their server name, which may be null.
  private final LinkedList<Pair<C, String>> myWaitingConnections = new LinkedList<>();
  // Descriptor of the last finished session, passed to startSessionAndShowTab as the content to
  // reuse for the next tab.
  private RunContentDescriptor myRunContentDescriptor;

  public PhpDebugExternalConnectionsProjectManager(@NotNull Project project) {
    myProject = project;
    // Parented to this manager, so the alarm is disposed with it.
    myAlarm = new Alarm(Alarm.ThreadToUse.POOLED_THREAD, this);

    // Tied to this disposable, so the subscription ends on dispose.
    myProject.getMessageBus().connect(this).subscribe(PhpDebugExternalConnectionsAccepter.StateChangedListener.TOPIC,
                                                      new PhpDebugExternalConnectionsAccepter.StateChangedListener() {
                                                        @Override
                                                        public void stateChanged() {
                                                          accepterStateChanged();
                                                        }
                                                      });
  }

  // Only enqueues; nothing starts until the accepter is started and a poll runs.
  public final void scheduleConnection(@NotNull C connection, @Nullable String serverName) {
    synchronized (myLock) {
      myWaitingConnections.addLast(Pair.create(connection, serverName));
    }
  }

  @Override
  public final void dispose() {
    // Operating connections are not detached here; their sessions end on their own.
    detachConnections("project disposed");
  }

  private boolean isEnabled() {
    synchronized (myLock) {
      return myEnabled;
    }
  }

  // True means "at capacity": with a maximum of 1 and one operating connection, 1 >= 1 stops
  // operate from taking more.
  private boolean isConnected() {
    final int maxSimultaneousConnections = PhpProjectDebugConfiguration.getInstance(myProject).getState().getMaxSimultaneousConnections();
    synchronized (myLock) {
      return myOperatingConnections.size() >= maxSimultaneousConnections;
    }
  }

  private void setConnected(@NotNull C connection) {
    synchronized (myLock) {
      myOperatingConnections.add(connection);
    }
  }

  private void setDisconnected(@NotNull C connection) {
    synchronized (myLock) {
      // Logs an error if the connection was not in the set, for example if it was released twice.
      LOG.assertTrue(myOperatingConnections.remove(connection));
    }
  }

  private void accepterStateChanged() {
    final PhpDebugExternalConnectionsAccepter accepter = PhpDebugExternalConnectionsAccepter.getInstance(myProject);
    synchronized (myLock) {
      // Enabling starts polling, and disabling detaches every queued connection with the
      // accepter-stopped reason.
      myEnabled = accepter.isStarted();

      if (myEnabled) {
        scheduleOperate();
      } else {
        detachConnections(PhpDetachReasonMessage.ExternalConnectionAccepterStopped.INSTANCE.getMessage());
      }
    }
  }

  private void detachConnections(@NotNull String reason) {
    synchronized (myLock) {
      for (Pair<C, String> connection: myWaitingConnections) {
        connection.getFirst().startDetach(reason);
      }
      myWaitingConnections.clear();
    }
  }

  private void scheduleOperate() {
    if (myAlarm.isDisposed()) return; // ensure project is not disposed yet and all requests will be terminated after its disposal

    // Cancelling first keeps at most one pending poll, so repeated enable events don't stack
    // requests.
    myAlarm.cancelAllRequests();
    myAlarm.addRequest(() -> {
        // Re-checked because the accepter may have stopped during the 100 ms delay.
        if (isEnabled()) {
          operate();
        }
    }, 100);
  }

  private void operate() {
    synchronized (myLock) {
      if (!myEnabled) return;
    }

    // Re-arms before doing any work, so polling continues while the manager is at capacity or the
    // queue is empty.
    scheduleOperate();

    Pair<C, String> conn;
    synchronized (myLock) {
      // At capacity the queue is left untouched, and the next poll tries again.
      if (isConnected()) return;

      conn = myWaitingConnections.pollFirst();
      if (conn != null) {
        // Marked operating in the same locked block as the poll, so the queue and the count never
        // disagree; the connection itself is handled outside the lock.
        setConnected(conn.getFirst());
      }
    }

    if (conn != null) {
      handleConnection(conn.getFirst(), conn.getSecond());
    }
  }

  private void handleConnection(@NotNull C connection, @Nullable final String serverName) {
    final String remoteFilePath = connection.getFilePath();
    // Rejected connections are detached and released at once, freeing their slot for the next
    // poll.
    if (PhpDebugUtil.isUnderSkippedPath(myProject, serverName, remoteFilePath)) {
      PhpDebugUtil.notifyAboutSkippedFile(myProject, remoteFilePath);
      connection.startDetach(new PhpDetachReasonMessage.FileIsUnderSkippedPath(remoteFilePath).getMessage());
      setDisconnected(connection);
      return;
    }

    if (PhpDebugUtil.isPhpInfoHelperScript(myProject, serverName, remoteFilePath)) {
      connection.startDetach(new PhpDetachReasonMessage.FileIsPhpInfoHelperScript(remoteFilePath).getMessage());
      setDisconnected(connection);
      return;
    }

    // Session creation runs on the UI thread; the call runs the code right away if already there.
    UIUtil.invokeLaterIfNeeded(() -> {
      try {
        if (myProject.isDisposed()) {
          // Thrown so that the catch below detaches the connection and releases its slot.
          throw new ExecutionException(PhpBundle.message("project.is.already.disposed"));
        }

        // For example, "/var/www/index.php" gives the tab title "index.php".
        final String tabTitle = PathUtil.getFileName(remoteFilePath);
        final XDebugSession s = XDebuggerManager.getInstance(myProject).startSessionAndShowTab(
          tabTitle, myRunContentDescriptor, true, new XDebugProcessStarter() {
          @Override
          @NotNull
          public XDebugProcess start(@NotNull final XDebugSession session) {
            session.addSessionListener(new XDebugSessionListener() {
              // Per-session flag set on any pause; it is checked when the session stops.
              boolean wasPaused = false;

              @Override
              public void sessionPaused() {
                wasPaused = true;
              }

              @Override
              public void sessionStopped() {
                final PhpProjectDebugConfiguration.State projectDebugConfig = myProject.isDisposed()
                  ? null
                  : PhpProjectDebugConfiguration.getInstance(myProject).getState();
                // Notifies only for a named server while the project is alive, the option is on,
                // and the session never paused.
                if (StringUtil.isNotEmpty(serverName) && projectDebugConfig != null &&
                    projectDebugConfig.isNotifyIfSessionWasFinishedWithoutBeingPaused() && !wasPaused) {

                  PhpDebugNotification.showNotification(myProject, serverName);
                }

                //noinspection unchecked
                final PhpDebugProcess<C> process = (PhpDebugProcess<C>)session.getDebugProcess();
                // Kept so the next session's tab can reuse this content.
                final RunContentDescriptor rcd = process.getRunContentDescriptor();
                if (rcd != null) {
                  myRunContentDescriptor = rcd;
                }

                // Frees the slot so a later poll can start another queued connection.
                setDisconnected(connection);
              }
            });

            return PhpDebugProcessFactory.forExternalConnection(session, serverName, getDriver());
          }
        });

        @SuppressWarnings("unchecked")
        final PhpDebugProcess<C> process = (PhpDebugProcess<C>)s.getDebugProcess();
        // The connection is attached only after the session and its process exist.
        process.connect(connection);
      } catch (ExecutionException e) {
        LOG.warn(e);
        // Detaches with the exception message, or an empty string if there is none.
        connection.startDetach(StringUtil.notNullize(e.getMessage()));
        setDisconnected(connection);
      }
    });
  }

  // Supplied by subclasses and passed to the process factory for every session.
  protected abstract PhpDebugDriver<C> getDriver();
}
