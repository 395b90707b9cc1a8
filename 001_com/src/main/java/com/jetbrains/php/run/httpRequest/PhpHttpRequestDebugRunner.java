/*
 * Starts a debug session for an HTTP request run configuration. It resolves the configured server,
 * accepts only Xdebug or Zend Debugger, starts the incoming debug server and registers a session
 * handler whose id is shared by the debug process, the debug query and cleanup. Once the session
 * is created, a pooled thread waits for the connection to initialize and then sends the request
 * through the run configuration. The handler is unregistered when the session stops or when
 * starting it throws. Ending the process handler stops the session.
 */
package com.jetbrains.php.run.httpRequest;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.impl.ConsoleViewImpl;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessListener;
import com.intellij.execution.process.ProcessTerminatedListener;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.xdebugger.DefaultDebugProcessHandler;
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
import com.jetbrains.php.debug.common.PhpDebugProcessFactory;
import com.jetbrains.php.debug.connection.PhpDebugConnectionManager;
import com.jetbrains.php.run.PhpDebugConnectionInitCallback;
import com.jetbrains.php.run.PhpDebugRunner;
import com.jetbrains.php.util.connection.PhpIncomingDebugConnectionServer;

import org.jetbrains.annotations.NotNull;

public final class PhpHttpRequestDebugRunner extends PhpDebugRunner<PhpHttpRequestRunConfiguration> {
  private static final Logger LOG = Logger.getInstance(PhpHttpRequestDebugRunner.class);

  public PhpHttpRequestDebugRunner() {
    super(PhpHttpRequestRunConfiguration.class);
  }

  @Override
  @NotNull
  public String getRunnerId() {
    return "PhpHttpRequestDebugRunner";
  }

  @Override
  protected RunContentDescriptor doExecute(@NotNull final PhpHttpRequestRunConfiguration runConfiguration, @NotNull final RunProfileState state,
                                           @NotNull final ExecutionEnvironment env) throws ExecutionException {
    final Project project = runConfiguration.getProject();
    PhpHttpRequestRunConfiguration.Settings settings = runConfiguration.getSettings();
    // The settings must name a server known to the project configuration; the asserts state that
    // it and its name are present.
    PhpServer server = PhpProjectConfigurationFacade.getInstance(project).findServer(settings.getServerName());
    assert null != server;
    final String serverName = server.getName();
    assert null != serverName;
    final String debuggerId = server.getDebuggerId();
    // Any other debugger id fails the run with an ExecutionException before a debug server or
    // session is created.
    if (!(PhpDebugUtil.isXDebug(debuggerId) || PhpDebugUtil.isZendDebugger(debuggerId))) {
      throw new ExecutionException(PhpBundle.message("unknown.debugger.type"));
    }
    final PhpDebugExtension debugExtension = PhpDebugUtil.getDebugExtensionByDebuggerId(debuggerId);
    final PhpDebugConnectionManager connectionsManager = debugExtension.createDebugConnectionManager();
    final PhpDebugConnectionInitCallback initCallback = new PhpDebugConnectionInitCallback();
    final PhpIncomingDebugConnectionServer debugServer = debugExtension.startDebugServer(project, initCallback);
    // The session id returned here ties incoming connections to this run, and it is passed to the
    // debug process, the debug query and both unregister calls.
    final String sessionId = debugServer.registerSessionHandler(false, connectionsManager).getSessionId();

    // Read once, before the session starts, and baked into the debug query sent with the request.
    final boolean breakAtFirstLine = PhpProjectDebugConfiguration.getInstance(project).getState().isBreakAtFirstLine();
    // This handler has no OS process of its own, and its termination is what stops the debug
    // session through the listener below.
    final ProcessHandler processHandler = new DefaultDebugProcessHandler();
    ProcessTerminatedListener.attach(processHandler, project);
    // Shared by the debug process and the request execution, so both write to the same console
    // view.
    ConsoleViewImpl console = new ConsoleViewImpl(project, true);
    try {
      final XDebugSession debugSession = XDebuggerManager.getInstance(project)
        .startSession(env, new XDebugProcessStarter() {
          @NotNull
          @Override
          public XDebugProcess start(@NotNull XDebugSession session) {
            // Unregistering when the session stops frees the session id on the debug server.
            session.addSessionListener(new XDebugSessionListener() {
              @Override
              public void sessionStopped() {
                debugServer.unregisterSessionHandler(sessionId);
              }
            });
            processHandler.addProcessListener(new ProcessListener() {
              @Override
              public void processTerminated(@NotNull ProcessEvent event) {
                // Stopping the session also fires the sessionStopped listener above, so ending the
                // process releases the session handler too.
                session.stop();
              }
            });

            return PhpDebugProcessFactory.forPhpHttpRequest(session, sessionId, connectionsManager, serverName, console, debugExtension.getDebugDriver());
          }
        });
      // The wait happens off the calling thread, so the run content descriptor is returned without
      // waiting for the debugger. The request is sent only if the session was not stopped in the
      // meantime.
      ApplicationManager.getApplication().executeOnPooledThread(() -> {
        initCallback.waitForInitialization(project, env);
        if (!debugSession.isStopped()) {
          if (LOG.isTraceEnabled()) LOG.trace("Debug connection initialized. Sending HTTP Request.");
          runConfiguration.doExecute(processHandler, console, debugExtension.getDebugQuery(project, breakAtFirstLine, sessionId));
        }
      });

      // Notifies the handler's listeners that it has started, which lets process-termination
      // events reach the listener that stops the session.
      processHandler.startNotify();

      return debugSession.getRunContentDescriptor();
    }
    catch (ExecutionException e) {
      // Releases the handler registered above before rethrowing, so a failed session start leaves
      // nothing registered under this id.
      debugServer.unregisterSessionHandler(sessionId);
      throw e;
    }
  }
}
