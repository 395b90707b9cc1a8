/*
 * Runs a PHP test configuration under the debugger. It first resolves the interpreter and its
 * debug extension, then registers a session on a local incoming debug-connection server. It
 * launches the test process with that session's debug environment and attaches a test-tree console
 * to its output. The session handler is registered before the command is built, so its id reaches
 * both the process environment and the debug process created by the XDebugSession starter.
 * Notifications start only after the debug session exists.
 */
package com.jetbrains.php.testFramework.run;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.PtyCommandLine;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessTerminatedListener;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.testframework.sm.SMTestRunnerConnectionUtil;
import com.intellij.execution.testframework.sm.runner.SMTRunnerConsoleProperties;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.util.SmartList;
import com.intellij.xdebugger.XDebugProcess;
import com.intellij.xdebugger.XDebugProcessStarter;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.XDebuggerManager;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.config.commandLine.PhpCommandSettings;
import com.jetbrains.php.config.commandLine.PhpCommandSettingsBuilder;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.debug.PhpDebugExtension;
import com.jetbrains.php.debug.common.PhpDebugDriver;
import com.jetbrains.php.debug.common.PhpDebugProcess;
import com.jetbrains.php.debug.common.PhpDebugProcessFactory;
import com.jetbrains.php.debug.connection.PhpDebugConnectionManager;
import com.jetbrains.php.run.PhpDebugRunner;
import com.jetbrains.php.run.PhpExecutionUtil;
import com.jetbrains.php.run.PhpRunConfiguration;
import com.jetbrains.php.util.connection.PhpIncomingDebugConnectionServer;
import com.jetbrains.php.util.pathmapper.PhpPathMapper;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public abstract class PhpTestDebugRunner<C extends PhpTestRunConfiguration> extends PhpDebugRunner<C> {
  protected PhpTestDebugRunner(@NotNull Class<C> runConfigurationClass) {
    super(runConfigurationClass);
  }

  @Override
  protected RunContentDescriptor doExecute(@NotNull final PhpTestRunConfiguration runConfiguration,
                                           @NotNull RunProfileState state,
                                           @NotNull final ExecutionEnvironment env) throws ExecutionException {
    final Project project = runConfiguration.getProject();

    PhpInterpreter interpreter = runConfiguration.getInterpreter();
    if (interpreter == null) {
      // A configuration without an interpreter cannot run, so the run fails with the
      // interpreter-not-found message.
      throw new ExecutionException(PhpCommandSettingsBuilder.getInterpreterNotFoundError());
    }

    final PhpDebugExtension debugExtension =
      PhpProjectConfigurationFacade.getInstance(runConfiguration.getProject()).getInterpreterDebugExtension(interpreter);

    if (debugExtension == null) {
      // The interpreter has no debug extension, so no debugger can be attached.
      throw new ExecutionException(PhpBundle.message("debug.error.unknown.debugger.id"));
    }

    final PhpIncomingDebugConnectionServer debugServer = debugExtension.startLocalDebugServer(project, interpreter);
    if (debugServer == null) {
      // With no debug server the run is abandoned silently: null is returned and nothing has been
      // registered yet.
      return null;
    }

    final PhpDebugConnectionManager connectionsManager = debugExtension.createDebugConnectionManager();
    // The session id returned by registration ties the process environment, the connection manager
    // and the debug process to one session.
    final String sessionId = debugServer.registerSessionHandler(false, connectionsManager).getSessionId();

    try {
      // Environment variables for this session id are passed into the command, so the debug
      // connection can be matched to this run.
      final Map<String, String> commandLineEnv = debugExtension.getDebugEnv(project, false, sessionId);
      final PhpCommandSettings command = runConfiguration.createCommand(interpreter, commandLineEnv, new SmartList<>(), true);
      // A pseudo-terminal is requested only when PtyCommandLine reports it as enabled.
      final ProcessHandler processHandler = runConfiguration.createProcessHandler(project, command, PtyCommandLine.isEnabled());
      // Reports process termination to the project once the process ends.
      ProcessTerminatedListener.attach(processHandler, project);
      // The path mapper comes from the command's path processor, so console message filters can
      // map paths that appear in the output.
      final PhpPathMapper pathMapper = command.getPathProcessor().createPathMapper(project);
      // The run profile is cast to PhpRunConfiguration, so it must be one for this runner.
      final SMTRunnerConsoleProperties properties = new SMTRunnerConsoleProperties((PhpRunConfiguration)env.getRunProfile(),
                                                                                   runConfiguration.getFrameworkName(),
                                                                                   env.getExecutor());
      // The console parses the process output into a test tree named after the framework.
      final ConsoleView console = SMTestRunnerConnectionUtil.createAndAttachConsole(runConfiguration.getFrameworkName(),
                                                                                   processHandler, properties);
      PhpExecutionUtil.addMessageFilters(project, console, pathMapper);
      XDebugSession debugSession =
        XDebuggerManager.getInstance(project).startSession(env, new XDebugProcessStarter() {
          @Override
          public @NotNull XDebugProcess start(final @NotNull XDebugSession session) {
            // The inherited hook runs first, with the same server, session id, connection manager
            // and process handler, before the debug process is built.
            onSessionStart(session, debugServer, sessionId, connectionsManager, project, interpreter, processHandler);

            final PhpDebugDriver driver = debugExtension.getDebugDriver();
            // The test debug process shares the session id, connection manager, console and path
            // processor used to launch the process.
            final PhpDebugProcess process =
              PhpDebugProcessFactory.forPhpTests(session, sessionId, connectionsManager, driver, console, command.getPathProcessor());

            return process;
          }
        });

      // Output notifications begin only after the debug session and console are in place.
      processHandler.startNotify();

      return debugSession.getRunContentDescriptor();
    }
    catch (ExecutionException e) {
      // An ExecutionException from any step after registration unregisters the session handler
      // before it is rethrown.
      debugServer.unregisterSessionHandler(sessionId);
      throw e;
    }
  }
}
