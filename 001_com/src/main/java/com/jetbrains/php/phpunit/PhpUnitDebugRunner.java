/*
 * Launches PHPUnit tests under the PHP debugger. The entry overload saves open documents, narrows
 * a rerun to the previously failed tests, and hands off to the configuration overload. That
 * overload starts a local incoming debug server and registers a session handler whose id goes into
 * both the PHP process environment and the debug process. It then builds the process and test
 * console and opens an XDebugger session around them. If an ExecutionException escapes setup, the
 * handler is unregistered before rethrowing.
 */
package com.jetbrains.php.phpunit;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.PtyCommandLine;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessTerminatedListener;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.testframework.autotest.ToggleAutoTestAction;
import com.intellij.execution.testframework.sm.runner.ui.SMTRunnerConsoleView;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.xdebugger.XDebugProcess;
import com.intellij.xdebugger.XDebugProcessStarter;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.XDebuggerManager;
import com.intellij.xdebugger.impl.XDebugSessionImpl;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.config.commandLine.PhpCommandLinePathProcessor;
import com.jetbrains.php.config.commandLine.PhpCommandSettings;
import com.jetbrains.php.config.commandLine.PhpCommandSettingsBuilder;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.debug.PhpDebugExtension;
import com.jetbrains.php.debug.common.PhpDebugDriver;
import com.jetbrains.php.debug.common.PhpDebugProcessFactory;
import com.jetbrains.php.debug.connection.PhpDebugConnectionManager;
import com.jetbrains.php.phpunit.actions.PhpUnitRerunFailedTestsAction;
import com.jetbrains.php.run.PhpDebugRunner;
import com.jetbrains.php.run.PhpRunConfiguration;
import com.jetbrains.php.util.connection.PhpIncomingDebugConnectionServer;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public final class PhpUnitDebugRunner extends PhpDebugRunner<PhpUnitLocalRunConfiguration> {
  public PhpUnitDebugRunner() {
    super(PhpUnitLocalRunConfiguration.class);
  }

  @Override
  @NotNull
  public String getRunnerId() {
    return "PhpUnitDebugRunner";
  }

  @Override
  protected RunContentDescriptor doExecute(final @NotNull RunProfileState state, final @NotNull ExecutionEnvironment environment) throws ExecutionException {
    // Unsaved editor changes are written to disk first, so the PHP process runs the sources as
    // currently edited.
    FileDocumentManager.getInstance().saveAllDocuments();
    // A rerun-failed profile wraps the real configuration. Its failed test names become the test
    // patterns and the scope switches to Pattern, so only those tests run. This changes the
    // wrapped configuration's own settings object.
    if (environment.getRunProfile() instanceof PhpUnitRerunFailedTestsAction.PhpUnitRerunProfile myRunProfile) {
      final PhpRunConfiguration<PhpUnitRunConfigurationSettings> configuration = myRunProfile.getRunConfiguration();
      PhpUnitTestRunnerSettings settings = configuration.getSettings().getTestRunnerSettings();
      settings.setTestPatterns(myRunProfile.getFailedTests());
      settings.setScope(PhpUnitTestRunnerSettings.Scope.Pattern);
      return doExecute((PhpUnitLocalRunConfiguration)configuration, state, environment);
    }
    else {
      // Otherwise the run profile is cast straight to PhpUnitLocalRunConfiguration.
      return doExecute((PhpUnitLocalRunConfiguration)environment.getRunProfile(), state, environment);
    }
  }

  @Override
  protected RunContentDescriptor doExecute(final @NotNull PhpUnitLocalRunConfiguration runConfiguration,
                                           final @NotNull RunProfileState state,
                                           final @NotNull ExecutionEnvironment env) throws ExecutionException {
    final Project project = runConfiguration.getProject();

    PhpInterpreter interpreter = runConfiguration.getInterpreter();
    // No PHP command can be built without an interpreter, so the run stops with the standard
    // "interpreter not found" error.
    if (interpreter == null) {
      throw new ExecutionException(PhpCommandSettingsBuilder.getInterpreterNotFoundError());
    }
    // The debugger integration is looked up per interpreter. A null result means the interpreter's
    // debugger is not recognized.
    final PhpDebugExtension debugExtension = PhpProjectConfigurationFacade.getInstance(runConfiguration.getProject()).getInterpreterDebugExtension(interpreter);
    if (debugExtension == null) {
      throw new ExecutionException(PhpBundle.message("debug.error.unknown.debugger.id"));
    }

    final PhpIncomingDebugConnectionServer debugServer = debugExtension.startLocalDebugServer(project, interpreter);
    // When no local debug server can be started, no process or session is created and the caller
    // receives a null descriptor.
    if (debugServer == null) {
      return null;
    }
    final PhpDebugConnectionManager connectionsManager = debugExtension.createDebugConnectionManager();
    // The session id links this run to its handler on the server. The same id is passed into the
    // process environment here and into the debug process created below.
    final String sessionId = debugServer.registerSessionHandler(false, connectionsManager).getSessionId();
    try {
      // From here on, any ExecutionException unregisters the session handler in the catch block,
      // so the server keeps no handler for a run that never started.
      final Map<String, String> commandLineEnv = debugExtension.getDebugEnv(project, false, sessionId);
      final PhpCommandSettings command = runConfiguration.createCommand(interpreter, commandLineEnv, true);
      // A pseudo-terminal is requested only when the platform reports PTY support as enabled.
      final ProcessHandler processHandler = runConfiguration.createProcessHandler(project, command, PtyCommandLine.isEnabled());
      ProcessTerminatedListener.attach(processHandler, project);
      PhpCommandLinePathProcessor pathProcessor = command.getPathProcessor();
      PhpUnitConsoleProperties properties = runConfiguration.createTestConsoleProperties(env.getExecutor(), pathProcessor);
      final ConsoleView console = PhpUnitExecutionUtil.createConsole(project, processHandler, properties);
      runConfiguration.notifyIfTestSuitIsEmpty(project, console, processHandler);
      // This callback runs when the debugger session starts. It connects the session to the debug
      // server, adds the rerun-failed and auto-test actions to the session's restart actions, and
      // builds the test debug process over the same console and path processor.
      final XDebugSession debugSession = XDebuggerManager.getInstance(project).startSession(env, new XDebugProcessStarter() {
        @Override
        public @NotNull XDebugProcess start(@NotNull XDebugSession session) {
          onSessionStart(session, debugServer, sessionId, connectionsManager, project, interpreter, processHandler);
          PhpDebugDriver driver = debugExtension.getDebugDriver();

          PhpUnitRerunFailedTestsAction rerunFailedTestsAction = new PhpUnitRerunFailedTestsAction(console, properties);
          // The results tree is resolved only when the action asks for it. It exists only if the
          // console is an SMTRunnerConsoleView; for any other console the provider returns null.
          rerunFailedTestsAction.setModelProvider(() -> {
            if (console instanceof SMTRunnerConsoleView) {
              return ((SMTRunnerConsoleView)console).getResultsViewer();
            }
            return null;
          });
          // The cast to the implementation class is needed because addRestartActions is not on the
          // XDebugSession interface.
          XDebugSessionImpl sessionImpl = (XDebugSessionImpl)session;
          sessionImpl.addRestartActions(new AnAction[]{rerunFailedTestsAction, new ToggleAutoTestAction()});
          return PhpDebugProcessFactory.forPhpTests(session, sessionId, connectionsManager, driver, console, pathProcessor);
        }
      });
      // The process is told to start notifying only after the session and console are attached, so
      // no output is lost before listeners are in place.
      processHandler.startNotify();
      return debugSession.getRunContentDescriptor();
    } catch (ExecutionException exception) {
      debugServer.unregisterSessionHandler(sessionId);
      throw exception;
    }
  }
}
