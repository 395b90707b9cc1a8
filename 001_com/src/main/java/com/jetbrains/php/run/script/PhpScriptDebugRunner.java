/*
 * Starts a PHP script under the debugger for a script run configuration. doExecute resolves the
 * interpreter and its debug extension, starts a local listener for incoming debugger connections
 * and registers a session handler whose id is passed to the PHP process through its environment.
 * It then builds the command line, starts an XDebugger session whose process binds that same
 * session id and connection manager, and finally starts the script process. The static
 * getInterpreter is shared with PhpScriptRunConfiguration so that validation and execution resolve
 * the same interpreter.
 */
package com.jetbrains.php.run.script;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.PtyCommandLine;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessTerminatedListener;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.xdebugger.XDebugProcess;
import com.intellij.xdebugger.XDebugProcessStarter;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.XDebuggerManager;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.config.commandLine.PhpCommandSettings;
import com.jetbrains.php.config.commandLine.PhpCommandSettingsBuilder;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpInterpretersManagerImpl;
import com.jetbrains.php.debug.PhpDebugExtension;
import com.jetbrains.php.debug.PhpProjectDebugConfiguration;
import com.jetbrains.php.debug.common.PhpDebugDriver;
import com.jetbrains.php.debug.common.PhpDebugProcessFactory;
import com.jetbrains.php.debug.connection.PhpDebugConnectionManager;
import com.jetbrains.php.run.PhpCommandLineSettings;
import com.jetbrains.php.run.PhpDebugRunner;
import com.jetbrains.php.util.connection.PhpIncomingDebugConnectionServer;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpScriptDebugRunner extends PhpDebugRunner<PhpScriptRunConfiguration> {

  public PhpScriptDebugRunner() {
    super(PhpScriptRunConfiguration.class);
  }

  @NotNull
  @Override
  public String getRunnerId() {
    return "PhpScriptDebugRunner";
  }

  @Override
  protected RunContentDescriptor doExecute(@NotNull final PhpScriptRunConfiguration runConfiguration,
                                           @NotNull final RunProfileState state,
                                           @NotNull ExecutionEnvironment env) throws ExecutionException {
    final Project project = runConfiguration.getProject();
    final PhpProjectDebugConfiguration.State debugConfiguration = PhpProjectDebugConfiguration.getInstance(project).getState();
    // Read once here, the flag is handed to the debug extension as part of the process
    // environment.
    final boolean breakAtFirstLine = debugConfiguration.isBreakAtFirstLine();

    final PhpInterpreter interpreter = getInterpreter(project, runConfiguration.getSettings().getCommandLineSettings());
    // No interpreter means a missing named interpreter or no project default; see getInterpreter.
    if (interpreter == null) {
      throw new ExecutionException(PhpCommandSettingsBuilder.getInterpreterNotFoundError());
    }

    final PhpDebugExtension debugExtension = PhpProjectConfigurationFacade.getInstance(runConfiguration.getProject()).getInterpreterDebugExtension(interpreter);
    if (debugExtension == null) {
      throw new ExecutionException(PhpBundle.message("debug.error.unknown.debugger.id"));
    }

    // Listens for the debugger engine connecting back from the launched PHP process.
    final PhpIncomingDebugConnectionServer debugServer =
      debugExtension.startLocalDebugServer(project, interpreter);
    // When the server cannot be started the run is dropped without a descriptor and nothing has
    // been registered yet.
    if (debugServer == null) {
      return null;
    }

    final PhpDebugConnectionManager connectionsManager = debugExtension.createDebugConnectionManager();
    // Registering before the process starts makes the id known to the server by the time the
    // script connects back with it.
    final String sessionId = debugServer.registerSessionHandler(false, connectionsManager).getSessionId();

    // Any ExecutionException from here on unregisters the session handler before rethrowing, so a
    // failed launch leaves no handler behind on the server.
    try {
      PhpCommandSettings command = new PhpCommandSettingsBuilder(project, interpreter)
        .loadAndStartDebug()
        .build();

      // The environment carries the session id and the break-at-first-line choice to the PHP
      // process; fillCommandSettings merges it into the command.
      final Map<String, String> commandLineEnv = debugExtension.getDebugEnv(project, breakAtFirstLine, sessionId);
      runConfiguration.fillCommandSettings(commandLineEnv, command);
      final ProcessHandler processHandler = runConfiguration.createProcessHandler(project, command, PtyCommandLine.isEnabled());
      ProcessTerminatedListener.attach(processHandler, project);

      // The starter runs inside startSession; it ties the session to the server, handler and
      // process, then creates the debug process with the same session id, connection manager and
      // the command's path processor.
      final XDebugSession debugSession = XDebuggerManager.getInstance(project).startSession(env, new XDebugProcessStarter() {
        @NotNull
        @Override
        public XDebugProcess start(@NotNull XDebugSession session) {
          onSessionStart(session, debugServer, sessionId, connectionsManager, project, interpreter, processHandler);
          PhpDebugDriver driver = debugExtension.getDebugDriver();
          return PhpDebugProcessFactory.forPhpScript(project, session, sessionId, connectionsManager, driver, command.getPathProcessor());
        }
      });
      // The console is attached before startNotify so it receives output from the very start of
      // the process.
      debugSession.getConsoleView().attachToProcess(processHandler);
      processHandler.startNotify();

      return debugSession.getRunContentDescriptor();
    }
    catch (ExecutionException e) {
      debugServer.unregisterSessionHandler(sessionId);
      throw e;
    }
  }

  /**
   * Resolution order: an interpreter name set in the settings is looked up by name, with no
   * fallback to the project default even if the lookup finds nothing; only when no name is set is
   * the project default interpreter used.
   */
  @Nullable
  static PhpInterpreter getInterpreter(@NotNull Project project, @NotNull PhpCommandLineSettings settings) {
    final String interpreterName = settings.getInterpreterSettings().getInterpreterName();
    if (interpreterName != null) {
      return PhpInterpretersManagerImpl.getInstance(project).findInterpreter(interpreterName);
    }
    return PhpProjectConfigurationFacade.getInstance(project).getInterpreter();
  }
}
