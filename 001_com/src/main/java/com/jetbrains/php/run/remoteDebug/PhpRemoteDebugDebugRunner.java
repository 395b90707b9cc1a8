/*
 * Runs remote debug configurations in one of two modes. When the configuration has no server name
 * or does not filter connections, the outer doExecute toggles project-wide listening for incoming
 * debug connections, shows a balloon with links to a help page and to stop listening, and returns
 * null, so no session or run tab opens. Otherwise it hands over to the superclass. The typed
 * doExecute looks up the named server, starts an incoming debug server for its debugger, and
 * registers a handler for the configured session id. It then starts a debugger session whose
 * process takes connections that carry that id. The handler is unregistered when the session stops
 * or when starting it fails.
 */
package com.jetbrains.php.run.remoteDebug;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.ProgramRunnerUtil;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.ide.BrowserUtil;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationListener;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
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
import com.jetbrains.php.debug.common.PhpDebugProcessFactory;
import com.jetbrains.php.debug.connection.PhpDebugConnectionManager;
import com.jetbrains.php.debug.listener.PhpDebugExternalConnectionsAccepter;
import com.jetbrains.php.run.PhpDebugRunner;
import com.jetbrains.php.util.connection.PhpIncomingDebugConnectionServer;

import javax.swing.event.HyperlinkEvent;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * Runner for remote debug configurations. Without a server name, or with connection filtering off,
 * it toggles listening for incoming debug connections instead of starting a session.
 */
public final class PhpRemoteDebugDebugRunner extends PhpDebugRunner<PhpRemoteDebugRunConfiguration> {
  /**
   * Used only for the trace message written when a connection error stops a session.
   */
  private static final Logger LOG = Logger.getInstance(PhpRemoteDebugDebugRunner.class);
  /**
   * Help page for this listening mode, opened from the balloon's "zero_config" link.
   */
  private static final @NonNls String ZERO_CONFIGURATION = "https://www.jetbrains.com/help/phpstorm/zero-configuration-debugging.html";

  public PhpRemoteDebugDebugRunner() {
    super(PhpRemoteDebugRunConfiguration.class);
  }

  @Override
  public @NotNull String getRunnerId() {
    return "PhpRemoteDebugRunner";
  }

  /**
   * Intercepts configurations that have no server or do not filter connections. In that case it
   * returns null, so no run content is opened.
   */
  @Override
  protected RunContentDescriptor doExecute(@NotNull RunProfileState state, @NotNull ExecutionEnvironment environment) throws ExecutionException {
    // Profiles of any other type skip the interception and go straight to the superclass.
    RunProfile runProfile = environment.getRunProfile();
    if (runProfile instanceof PhpRemoteDebugRunConfiguration) {
      PhpRemoteDebugRunConfiguration configuration = (PhpRemoteDebugRunConfiguration)runProfile;
      PhpRemoteDebugRunConfiguration.Settings settings = configuration.getSettings();
      // An empty server name must return here. The other doExecute looks the server up by name and
      // asserts that it exists. Without filtering, no session id is to be matched: every incoming
      // connection is taken as listening takes it.
      if (StringUtil.isEmpty(settings.getServerName()) || !settings.isFilterEnabled()) {
        final Project project = configuration.getProject();
        // Only ACTIVATED events act, so hovering over a link does nothing. "zero_config" opens the
        // help page. "stop" expires the balloon, calls the same switch again to end listening, and
        // confirms this in a second balloon.
        final NotificationListener notificationListener = new NotificationListener() {
          @Override
          public void hyperlinkUpdate(final @NotNull Notification notification, final @NotNull HyperlinkEvent event) {
            if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
              final String description = event.getDescription();
              if ("zero_config".equals(description)) {
                BrowserUtil.browse(ZERO_CONFIGURATION, project);
              }
              else if ("stop".equals(description)) {
                notification.expire();
                PhpDebugExternalConnectionsAccepter.getInstance(project).doSwitch();
                PhpDebugUtil.showInformationBalloon(project, PhpBundle.message("PhpRemoteDebugRunConfigurationEditor.stop.zero.configuration.title"), PhpBundle.message("PhpRemoteDebugRunConfigurationEditor.stop.zero.configuration"), null);
              }
            }
          }
        };
        // The non-listening branch calls doSwitch to start listening, and the "stop" link calls it
        // to end listening. That is why it is called only when listening is off: here the user is
        // just told that it is already on.
        boolean zeroConfigurationIsUsed = PhpDebugExternalConnectionsAccepter.getInstance(project).isStarted();
        if (zeroConfigurationIsUsed) {
          PhpDebugUtil.showInformationBalloon(project, PhpBundle.message("PhpRemoteDebugRunConfigurationEditor.zero.configuration.used.title"), PhpBundle.message("PhpRemoteDebugRunConfigurationEditor.zero.configuration.is.already.used"), notificationListener);
        }
        else {
          PhpDebugExternalConnectionsAccepter.getInstance(project).doSwitch();
          PhpDebugUtil.showInformationBalloon(project, PhpBundle.message("PhpRemoteDebugRunConfigurationEditor.zero.configuration.used.title"), PhpBundle.message("PhpRemoteDebugRunConfigurationEditor.zero.configuration.used", configuration.getName()), notificationListener);
        }
        // A null descriptor tells the runner that no run content was created.
        return null;
      }
    }
    return super.doExecute(state, environment);
  }

  @Override
  protected RunContentDescriptor doExecute(final @NotNull PhpRemoteDebugRunConfiguration configuration,
                                           final @NotNull RunProfileState state,
                                           final @NotNull ExecutionEnvironment env) throws ExecutionException {

    Project project = configuration.getProject();
    PhpRemoteDebugRunConfiguration.Settings settings = configuration.getSettings();

    // This path is reached only when filtering is on and the server name is not empty.
    // checkConfiguration validates that server by name when filtering is on, and the asserts rely
    // on that.
    PhpServer server = PhpProjectConfigurationFacade.getInstance(project).findServer(settings.getServerName());
    assert server != null;
    assert server.getName() != null;

    final String serverName = server.getName();
    final String debuggerId = server.getDebuggerId();

    // Only Xdebug and Zend Debugger ids pass. Any other id throws before a debug server is started
    // or a handler is registered.
    if (!PhpDebugUtil.isXDebug(debuggerId) && !PhpDebugUtil.isZendDebugger(debuggerId)) {
      throw new ExecutionException(PhpBundle.message("unknown.debugger.type"));
    }
    final PhpDebugExtension debugExtension = PhpDebugUtil.getDebugExtensionByDebuggerId(debuggerId);
    final PhpDebugConnectionManager connectionsManager = debugExtension.createDebugConnectionManager();

    // The error callback may run before startSession returns. In that case the Ref is still empty
    // and no session is stopped. It is filled at the assignment further down.
    Ref<XDebugSession> startedSession = new Ref<>();
    // A null or empty error message is ignored. A non-empty one is reported as an execution error,
    // and the session is stopped if it has already started.
    final PhpIncomingDebugConnectionServer debugServer = debugExtension.startDebugServer(project, (errorMessage) -> {
      if (StringUtil.isNotEmpty(errorMessage)) {
        ProgramRunnerUtil.handleExecutionError(project, env, new ExecutionException(errorMessage), env.getRunProfile());
        XDebugSession session = startedSession.get();

        if (session != null) {
          if (LOG.isTraceEnabled()) {
            LOG.trace("Stopping debug session because connection to Xdebug Cloud failed");
          }
          session.stop();
        }
      }
    });
    final String sessionId = settings.getSessionId();
    // The handler is registered before the session starts so that connections carrying this
    // session id are routed to this configuration's connection manager.
    debugServer.registerSessionHandler(sessionId, true, connectionsManager);
    try {
      final XDebugSession session = XDebuggerManager.getInstance(project)
        .startSession(env, new XDebugProcessStarter() {
          @Override
          public @NotNull XDebugProcess start(@NotNull final XDebugSession session) {
            // Unregistering on stop keeps the session id from routing later connections to a
            // finished session.
            session.addSessionListener(new XDebugSessionListener() {
              @Override
              public void sessionStopped() {
                debugServer.unregisterSessionHandler(sessionId);
              }
            });

            // The debug process gets the same session id and connection manager as the registered
            // handler, so handler and process share one stream of connections.
            return PhpDebugProcessFactory.forRemoteDebug(session, sessionId, connectionsManager, serverName, debugExtension.getDebugDriver());
          }
        });

      startedSession.set(session);

      return session.getRunContentDescriptor();
    }
    catch (ExecutionException e) {
      debugServer.unregisterSessionHandler(sessionId);
      throw e;
    }
  }
}
