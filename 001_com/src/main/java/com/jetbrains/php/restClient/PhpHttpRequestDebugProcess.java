/*
 * Runs an Xdebug session started from an HTTP client request. When the debugger connects, it
 * builds a server evaluator over the live connection, the path extractor and the debugger id, then
 * reports a CONNECTED status to it to start the evaluation. The evaluator's callback switches to a
 * remote-server strategy when a server name was found, or warns with a help link when it was not.
 * Either way it then initializes the process with the updated connection. On an evaluation error
 * it shows a warning and stops the whole session.
 */
package com.jetbrains.php.restClient;

import com.intellij.notification.NotificationListener;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.help.HelpManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.xdebugger.XDebugSession;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.debug.PhpDebugUtil;
import com.jetbrains.php.debug.common.PhpDebugDriver;
import com.jetbrains.php.debug.common.PhpDebugStrategy;
import com.jetbrains.php.debug.common.PhpIdeDebugProcess;
import com.jetbrains.php.debug.common.PhpRemoteServerDebugStrategy;
import com.jetbrains.php.debug.connection.ConnectionStatus;
import com.jetbrains.php.debug.connection.PhpDebugConnection;
import com.jetbrains.php.debug.connection.PhpDebugConnectionManager;
import com.jetbrains.php.debug.connection.PhpDebugPathExtractor;
import com.jetbrains.php.debug.connection.PhpDebugServerEvaluator;
import com.jetbrains.php.ui.PhpUiUtil;

import javax.swing.event.HyperlinkEvent;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpHttpRequestDebugProcess<S extends PhpDebugConnection> extends PhpIdeDebugProcess<S> {

  /**
   * Help topic opened when the user clicks the link in the server-name warning.
   */
  private static final String TROUBLESHOOTING_HELP_ID = "php.debugging.troubleshoot";

  private final String myDebuggerId;
  private final PhpDebugPathExtractor myPathExtractor;

  public PhpHttpRequestDebugProcess(@NotNull XDebugSession session,
                                    @NotNull String sessionId,
                                    @NotNull PhpDebugConnectionManager<S> debugConnectionsManager,
                                    @NotNull PhpDebugDriver<S> driver,
                                    @NotNull PhpDebugStrategy debugStrategy,
                                    @NotNull PhpDebugPathExtractor pathExtractor,
                                    @NotNull String debuggerId) {
    super(session, sessionId, debugConnectionsManager, driver, debugStrategy, null, false);
    myDebuggerId = debuggerId;
    myPathExtractor = pathExtractor;
  }

  @Override
  protected void onConnect() {
    registerHandlers();

    final S connection = getConnection();
    // onConnect relies on a connection already being present, so getConnection must not return
    // null here.
    assert connection != null;

    Project project = getSession().getProject();
    PhpDebugServerEvaluator<S> evaluator = new PhpDebugServerEvaluator<S>(project, connection, myPathExtractor, myDebuggerId) {
      @Override
      protected void handleConnection(@NotNull S updatedConnection, @NotNull Project project, @Nullable String serverName) {
        // A null or empty server name keeps the strategy passed to the constructor.
        if (StringUtil.isNotEmpty(serverName)) {
          PhpDebugStrategy debugStrategy = new PhpRemoteServerDebugStrategy(project, serverName);
          PhpHttpRequestDebugProcess.this.setStrategy(debugStrategy);
        }
        else {
          String notificationTitle = PhpBundle.message("debug.rest.client.error.cannot.evaluate.server.name.title");
          String notificationMessage = PhpBundle.message("debug.rest.client.error.cannot.evaluate.server.name");
          PhpDebugUtil.getNotificationGroup()
            .createNotification(notificationTitle, PhpUiUtil.surroundWithHtml(notificationMessage), NotificationType.WARNING)
            .setListener((notification, event) -> {
              // Only a completed click opens help; hover enter and exit events are ignored.
              if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                HelpManager.getInstance().invokeHelp(TROUBLESHOOTING_HELP_ID);
              }
            })
            .notify(project);
        }

        // Runs in both branches, so debugging still proceeds after the warning, just with the
        // original strategy.
        PhpHttpRequestDebugProcess.this.initialize(updatedConnection);
      }

      @Override
      protected void onErrorOccurred(@NotNull @Nls String errorTitle,
                                     @NotNull @Nls String errorMessage,
                                     @Nullable NotificationListener listener) {
        PhpDebugUtil.showWarningNotification(PhpHttpRequestDebugProcess.this.getSession().getProject(), errorTitle, errorMessage);
        // An evaluation error ends the session instead of continuing with an unresolved
        // connection.
        PhpHttpRequestDebugProcess.this.getSession().stop();
      }
    };

    // Reporting CONNECTED starts the evaluation, which later calls back into handleConnection or
    // onErrorOccurred above.
    evaluator.statusChanged(connection, ConnectionStatus.CONNECTED);
  }
}
