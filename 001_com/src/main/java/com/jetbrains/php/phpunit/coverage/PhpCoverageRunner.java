/*
 * Runs a PHP run configuration with code coverage, picking the path by the debugger extension set
 * on the interpreter. doExecute saves documents, resolves the interpreter, and sends Xdebug setups
 * to doExecuteWithXdebug; the Zend Debugger path throws unless a subclass overrides it. The Xdebug
 * path asks the result manager for a target coverage path, gets arguments and a run state from the
 * subclass, runs the state, attaches the result manager to the process and shows the run content.
 * Subclasses must supply createCoverageArguments and createState, and may call
 * setAdditionalMapping to map the local coverage directory onto the target one.
 */
package com.jetbrains.php.phpunit.coverage;

import com.intellij.coverage.CoverageRunnerData;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.ExecutionResult;
import com.intellij.execution.configurations.ConfigurationInfoProvider;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.configurations.RunnerSettings;
import com.intellij.execution.configurations.coverage.CoverageEnabledConfiguration;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.runners.GenericProgramRunner;
import com.intellij.execution.runners.RunContentBuilder;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.PathMappingSettings;
import com.intellij.util.PathUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.config.commandLine.PhpCommandSettings;
import com.jetbrains.php.config.commandLine.PhpCommandSettingsBuilder;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.debug.PhpDebugExtension;
import com.jetbrains.php.debug.PhpDebugUtil;
import com.jetbrains.php.debug.xdebug.XdebugExtension;
import com.jetbrains.php.debug.zend.ZendDebuggerExtension;
import com.jetbrains.php.run.PhpRunConfiguration;
import com.jetbrains.php.run.PhpRunConfigurationHolder;
import com.jetbrains.php.testFramework.run.PhpTestRunConfiguration;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpCoverageRunner extends GenericProgramRunner {
  private static final Logger LOG = Logger.getInstance(PhpCoverageRunner.class);

  @Override
  public RunnerSettings createConfigurationData(@NotNull final ConfigurationInfoProvider settingsProvider) {
    return new CoverageRunnerData();
  }

  @Override
  protected RunContentDescriptor doExecute(@NotNull final RunProfileState state,
                                           @NotNull final ExecutionEnvironment env) throws ExecutionException {
    // Unsaved editor changes are written to disk first so that the run uses the code as it appears
    // in the editor.
    FileDocumentManager.getInstance().saveAllDocuments();
    RunProfile runProfile = env.getRunProfile();
    // Only profiles exposing a PhpRunConfiguration through PhpRunConfigurationHolder are
    // supported; any other profile fails with the not-supported error.
    if (runProfile instanceof PhpRunConfigurationHolder runConfigurationHolder) {
      PhpInterpreter interpreter = getInterpreter(runConfigurationHolder.getRunConfiguration());
      if (interpreter == null) {
        throw new ExecutionException(PhpCommandSettingsBuilder.getInterpreterNotFoundError());
      }

      // notNullize replaces a missing debugger id before the lookup; an extension that is neither
      // Xdebug nor Zend Debugger ends in the unknown-debugger error.
      PhpDebugExtension debugExtension = PhpDebugUtil.getDebugExtensionByDebuggerId(StringUtil.notNullize(interpreter.getDebuggerId()));
      if (debugExtension instanceof XdebugExtension) {
        return doExecuteWithXdebug(env, runConfigurationHolder, interpreter);
      }
      else if (debugExtension instanceof ZendDebuggerExtension) {
        return doExecuteWithZendDebugger(env, runConfigurationHolder, interpreter);
      }
      else {
        throw new ExecutionException(PhpBundle.message("debug.error.unknown.debugger.id"));
      }
    }
    else {
      throw new ExecutionException(PhpBundle.message("coverage.is.not.supported.for.selected.run.profile"));
    }
  }

  private @Nullable RunContentDescriptor doExecuteWithXdebug(@NotNull ExecutionEnvironment env,
                                                             @NotNull PhpRunConfigurationHolder runConfigurationHolder,
                                                             @NotNull PhpInterpreter interpreter) throws ExecutionException {
    final PhpRunConfiguration runConfiguration = runConfigurationHolder.getRunConfiguration();
    if (LOG.isDebugEnabled()) {
      LOG.debug("Execute code coverage for '" + runConfiguration.getName() + "' with xdebug");
    }

    // The result manager is chosen from the interpreter's PHP SDK additional data.
    PhpCoverageResultManager resultManager =
      PhpCoverageResultManager.getCoverageResultManager(interpreter.getPhpSdkAdditionalData());
    CoverageEnabledConfiguration coverageEnabledConfiguration = CoverageEnabledConfiguration.getOrCreate(runConfiguration);
    String localCoverage = coverageEnabledConfiguration.getCoverageFilePath();
    // Only a non-empty local path goes through processCoverageFile; otherwise targetCoverage stays
    // null and both subclass hooks receive null.
    String targetCoverage = StringUtil.isNotEmpty(localCoverage) ? resultManager.processCoverageFile(localCoverage) : null;

    RunProfileState state = createState(env, interpreter, runConfigurationHolder,
                                        createCoverageArguments(targetCoverage), localCoverage, targetCoverage);
    // A null state or a null execution result makes this method return null, skipping the attach
    // step and the run content UI.
    ExecutionResult executionResult = state != null ? state.execute(env.getExecutor(), this) : null;
    if (executionResult == null) return null;

    // Attaching needs the process handler, so it can only happen after the state has executed; the
    // runner settings from the environment are passed along.
    resultManager.attachToProcess(runConfiguration.getProject(), runConfiguration, executionResult.getProcessHandler(),
                                  env.getRunnerSettings());

    return new RunContentBuilder(executionResult, env).showRunContent(env.getContentToReuse());
  }

  /**
   * Both paths must be non-empty; their parent directories then form the mapping, e.g.
   * /a/b/cov.xml and /x/y/cov.xml map /a/b to /x/y.
   */
  protected void setAdditionalMapping(String localCoverage, String targetCoverage, PhpCommandSettings command) {
    if (StringUtil.isNotEmpty(localCoverage) && StringUtil.isNotEmpty(targetCoverage)) {
      command.setAdditionalMapping(new PathMappingSettings.PathMapping(PathUtil.getParentPath(localCoverage), PathUtil.getParentPath(targetCoverage)));
    }
  }

  /**
   * The default always throws the wrong-debugger error naming Zend Debugger, so Zend support
   * exists only where a subclass overrides this.
   */
  protected @Nullable RunContentDescriptor doExecuteWithZendDebugger(@NotNull ExecutionEnvironment env,
                                                                     @NotNull PhpRunConfigurationHolder runConfigurationHolder,
                                                                     @NotNull PhpInterpreter interpreter) throws ExecutionException {
    throw new ExecutionException(PhpBundle.message("debug.error.wrong.debugger.id", "Zend Debugger"));
  }

  /**
   * Gets null when no local coverage file path is configured.
   */
  protected abstract @NotNull List<String> createCoverageArguments(@Nullable String targetCoverage);

  /**
   * cmd comes from createCoverageArguments, coverageFile is the configured local path and
   * targetCoverage its processed form or null; a null return makes doExecuteWithXdebug return
   * null.
   */
  protected abstract RunProfileState createState(@NotNull ExecutionEnvironment env,
                                                 @NotNull PhpInterpreter interpreter,
                                                 PhpRunConfigurationHolder runConfigurationHolder,
                                                 List<String> cmd,
                                                 String coverageFile,
                                                 String targetCoverage) throws ExecutionException;

  /**
   * Test configurations carry their own interpreter; all others use the project-level one, and a
   * null result leads doExecute to the interpreter-not-found error.
   */
  protected PhpInterpreter getInterpreter(@NotNull RunConfiguration runConfiguration) {
    return runConfiguration instanceof PhpTestRunConfiguration ?
           ((PhpTestRunConfiguration)runConfiguration).getInterpreter() :
           PhpProjectConfigurationFacade.getInstance(runConfiguration.getProject()).getInterpreter();
  }
}
