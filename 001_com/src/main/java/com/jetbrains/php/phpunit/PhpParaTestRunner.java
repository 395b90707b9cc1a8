/*
 * Runs PHPUnit run configurations through ParaTest when the ParaTest executor is picked. canRun
 * accepts a local PHPUnit configuration only when its scope is a directory or XML config and it
 * has no test patterns. It also needs a ParaTest path, either set on the configuration or found in
 * the project's PHPUnit settings. doExecute unwraps the configuration, builds the command with
 * createParaTestCommand, runs it and shows the result. createParaTestCommand marks the runner
 * settings to use ParaTest and fills in a missing path before creating the command.
 */
package com.jetbrains.php.phpunit;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.ExecutionResult;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.configurations.RunnerSettings;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.runners.GenericProgramRunner;
import com.intellij.execution.runners.RunContentBuilder;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.commandLine.PhpCommandSettings;
import com.jetbrains.php.config.commandLine.PhpCommandSettingsBuilder;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.run.PhpRunConfigurationHolder;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpParaTestRunner extends GenericProgramRunner<RunnerSettings> {
  /**
   * Per-test or per-file scopes are excluded, so canRun refuses every other scope.
   */
  public static final Set<PhpUnitTestRunnerSettings.Scope> SUPPORTED_SCOPES = Set.of(PhpUnitTestRunnerSettings.Scope.Directory,
                                                                                     PhpUnitTestRunnerSettings.Scope.XML);

  @Override
  @NotNull
  public String getRunnerId() {
    return "PhpParaTestRunner";
  }

  @Override
  public boolean canRun(@NotNull String executorId, @NotNull RunProfile profile) {
    // This runner accepts only the ParaTest executor, so the same configuration run with other
    // executors goes to other runners.
    if (!executorId.equals(PhpParaTestExecutor.EXECUTOR_ID)) {
      return false;
    }
    PhpUnitLocalRunConfiguration phpProfile = ObjectUtils.tryCast(profile, PhpUnitLocalRunConfiguration.class);
    if (phpProfile == null) {
      return false;
    }
    PhpUnitTestRunnerSettings settings = phpProfile.getSettings().getTestRunnerSettings();
    // Test patterns also disable the runner, even when the scope is supported.
    if (SUPPORTED_SCOPES.contains(settings.getScope()) && settings.getTestPatterns().isEmpty()) {
      // A path set explicitly on the configuration is enough; only without one are the
      // interpreter-specific or local PHPUnit settings consulted.
      if (StringUtil.isNotEmpty(settings.getParaTestPath())) {
        return true;
      }
      PhpInterpreter interpreter = phpProfile.getInterpreter();
      VirtualFile workingDir = phpProfile.findWorkingDirectory(null, interpreter);
      return StringUtil.isNotEmpty(getParaTestPath(phpProfile.getProject(), interpreter, workingDir));
    }
    return false;
  }

  @Override
  protected @Nullable RunContentDescriptor doExecute(@NotNull RunProfileState state, @NotNull ExecutionEnvironment environment)
    throws ExecutionException {
    // The run profile is expected to be a holder wrapping the real configuration; without a
    // holder, or when the wrapped configuration is not a local PHPUnit one, execution stops with
    // the same message.
    PhpRunConfigurationHolder phpProfile =
      ObjectUtils.tryCast(environment.getRunProfile(), PhpRunConfigurationHolder.class);
    if (phpProfile == null) {
      throw new ExecutionException(PhpBundle.message("paratest.is.not.supported.for.selected.run.profile"));
    }
    PhpUnitLocalRunConfiguration runConfiguration =
      ObjectUtils.tryCast(phpProfile.getRunConfiguration(), PhpUnitLocalRunConfiguration.class);
    if (runConfiguration == null) {
      throw new ExecutionException(PhpBundle.message("paratest.is.not.supported.for.selected.run.profile"));
    }

    PhpCommandSettings command = createParaTestCommand(runConfiguration, false);
    // The command built here replaces the configuration's usual one inside the state, so the tests
    // run through ParaTest.
    ExecutionResult executionResult = runConfiguration.checkAndGetState(environment, command).execute(environment.getExecutor(), this);
    if (executionResult == null) {
      throw new ExecutionException(PhpBundle.message("execution.result.is.null"));
    }
    return new RunContentBuilder(executionResult, environment).showRunContent(environment.getContentToReuse());
  }

  @NotNull
  public static PhpCommandSettings createParaTestCommand(@NotNull PhpUnitLocalRunConfiguration runConfiguration, boolean debug)
    throws ExecutionException {
    // Saves all open documents first so the tests run against what the editor shows, not older
    // file contents.
    FileDocumentManager.getInstance().saveAllDocuments();
    PhpInterpreter interpreter = runConfiguration.getInterpreter();
    if (interpreter == null) {
      throw new ExecutionException(PhpCommandSettingsBuilder.getInterpreterNotFoundError());
    }
    PhpUnitRunConfigurationSettings settings = runConfiguration.getSettings();
    if (settings == null) {
      throw new ExecutionException(PhpBundle.message("paratest.is.not.supported.for.selected.run.profile"));
    }
    PhpUnitTestRunnerSettings runnerSettings = settings.getTestRunnerSettings();
    // Writes into the configuration's own runner settings, so the ParaTest flag and any resolved
    // path stay on that settings object after this call.
    runnerSettings.setUseParaTest(true);
    // An explicit path is kept as is; only an empty one is looked up, and the lookup may return
    // null.
    if (StringUtil.isEmpty(runnerSettings.getParaTestPath())) {
      VirtualFile workingDir = runConfiguration.findWorkingDirectory(null, interpreter);
      runnerSettings.setParaTestPath(getParaTestPath(runConfiguration.getProject(), interpreter, workingDir));
    }
    // Stores the changed runner settings back before createCommand reads them from settings.
    settings.setTestRunnerSettings(runnerSettings);

    return runConfiguration.createCommand(interpreter, settings, Collections.emptyMap(), Collections.emptyList(), debug);
  }

  @Nullable
  private static String getParaTestPath(@NotNull Project project,
                                        @Nullable PhpInterpreter interpreter,
                                        @Nullable VirtualFile locationContext) {

    PhpUnitSettingsManager settingsManager = PhpUnitSettingsManager.getInstance(project);
    // With no interpreter, the local PHPUnit settings for the working directory are used instead
    // of interpreter-specific ones.
    PhpUnitSettings phpUnitSettings =
      interpreter != null ? settingsManager.getSettingsByInterpreter(interpreter, locationContext) :
      settingsManager.getLocalSettings(locationContext);
    if (phpUnitSettings == null) {
      return null;
    }

    // An empty configured path is treated like a missing one, so callers only see null or a
    // non-empty path.
    if (StringUtil.isEmpty(phpUnitSettings.getParaTestPath())) {
      return null;
    }

    return phpUnitSettings.getParaTestPath();
  }
}
