/*
 * Starts a PHP web-app debug session and opens the browser once the debugger connects. It first
 * checks that the server's debugger is Xdebug or Zend Debugger, starts that extension's incoming
 * debug server and registers a session handler there. The handler's session id links the IDE
 * session, the remote-debug process and the browser query. After the XDebug session is created, a
 * pooled thread waits on the init callback and, if the session is still running, asks the run
 * configuration to open the browser with the extension's debug query. The handler is unregistered
 * when the session stops, or at once if starting the session throws.
 */
package com.jetbrains.php.run.webApp;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.xdebugger.XDebugProcess;
import com.intellij.xdebugger.XDebugProcessStarter;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.XDebugSessionListener;
import com.intellij.xdebugger.XDebuggerManager;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.config.servers.PhpServer;
import com.jetbrains.php.debug.PhpDebugExtension;
import com.jetbrains.php.debug.PhpDebugUtil;
import com.jetbrains.php.debug.PhpProjectDebugConfiguration;
import com.jetbrains.php.debug.common.PhpDebugProcess;
import com.jetbrains.php.debug.common.PhpDebugProcessFactory;
import com.jetbrains.php.debug.connection.PhpDebugConnectionManager;
import com.jetbrains.php.run.PhpDebugConnectionInitCallback;
import com.jetbrains.php.run.PhpDebugRunner;
import com.jetbrains.php.util.connection.PhpIncomingDebugConnectionServer;

import org.jetbrains.annotations.NotNull;

/**
 * Starts a remote debug session backed by a {@link PhpDebugProcess} and a session handler registered at a
 * {@link PhpIncomingDebugConnectionServer}, then opens the browser once the debug connection is initialized.
 *
 * @see PhpDebugProcess
 */
public final class PhpWebAppDebugRunner extends PhpDebugRunner<PhpWebAppRunConfiguration> {
  private static final Logger LOG = Logger.getInstance(PhpWebAppDebugRunner.class);

  @Override
  @NotNull
  public String getRunnerId() {
    return "PhpWebAppDebugRunner";
  }

  public PhpWebAppDebugRunner() {
    super(PhpWebAppRunConfiguration.class);
  }

  @Override
  protected RunContentDescriptor doExecute(@NotNull PhpWebAppRunConfiguration configuration, @NotNull RunProfileState state,
                                    @NotNull ExecutionEnvironment env) throws ExecutionException {
    Project project = configuration.getProject();
    final PhpWebAppRunConfiguration.Settings settings = configuration.getSettings();
    // The server is resolved by the name saved in the configuration settings, and the code goes on
    // assuming both the server and its name are present.
    PhpServer server = PhpProjectConfigurationFacade.getInstance(project).findServer(settings.getServerName());
    assert server != null;
    final String serverName = server.getName();
    assert serverName != null;

    String debuggerId = server.getDebuggerId();
    // Any other debugger id fails the launch here, before a debug server is started or a handler
    // registered, so there is nothing to clean up.
    if (!PhpDebugUtil.isXDebug(debuggerId) && !PhpDebugUtil.isZendDebugger(debuggerId)) {
      throw new ExecutionException(PhpBundle.message("unknown.debugger.type"));
    }

    PhpDebugExtension debugExtension = PhpDebugUtil.getDebugExtensionByDebuggerId(debuggerId);

    final PhpDebugConnectionManager connectionsManager = debugExtension.createDebugConnectionManager();
    // The same callback goes to the debug server and is later waited on by the pooled thread,
    // which ties the incoming connection to the browser launch.
    PhpDebugConnectionInitCallback initCallback = new PhpDebugConnectionInitCallback();
    final PhpIncomingDebugConnectionServer debugServer =
      debugExtension.startDebugServer(project, initCallback);

    // The session id is used three times: by the debug process, in the browser query and when
    // unregistering the handler.
    final String sessionId = debugServer.registerSessionHandler(true, connectionsManager).getSessionId();

    // Read now, on the launching thread, so the pooled task uses the setting as it was at launch
    // time.
    boolean breakAtFirstLine =
      PhpProjectDebugConfiguration.getInstance(project).getState().isBreakAtFirstLine();

    try {
      XDebugSession debugSession = XDebuggerManager.getInstance(project).startSession(env, new XDebugProcessStarter() {
        @NotNull
        @Override
        public XDebugProcess start(@NotNull XDebugSession session) throws ExecutionException {
          // Removes the handler when the session ends normally; the catch block below covers a
          // failure before the session exists.
          session.addSessionListener(new XDebugSessionListener() {
            @Override
            public void sessionStopped() {
              debugServer.unregisterSessionHandler(sessionId);
            }
          });
          return PhpDebugProcessFactory.forRemoteDebug(session, sessionId, connectionsManager, serverName,
                                                       debugExtension.getDebugDriver());
        }
      });
      // Waiting happens off the calling thread so the run content descriptor is returned at once
      // instead of after a connection arrives.
      ApplicationManager.getApplication().executeOnPooledThread(() -> {
        //block until connection established or closed
        initCallback.waitForInitialization(project, env);
        // If the user stopped the session before the connection was initialized, no browser is
        // opened.
        if (!debugSession.isStopped()) {
          if (LOG.isTraceEnabled()) {
            LOG.trace("Debug connection initialized. Opening browser.");
          }
          configuration.doExecute(debugExtension.getDebugQuery(project, breakAtFirstLine, sessionId));
        }
      });
      return debugSession.getRunContentDescriptor();
    }
    catch (ExecutionException e) {
      // Undo the registration so no stale handler stays on the debug server, then rethrow.
      debugServer.unregisterSessionHandler(sessionId);
      throw e;
    }
  }
}
