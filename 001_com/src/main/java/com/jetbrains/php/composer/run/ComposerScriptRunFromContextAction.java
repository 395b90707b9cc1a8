package com.jetbrains.php.composer.run;

import com.intellij.execution.Executor;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.actions.ConfigurationContext;
import com.intellij.execution.runners.ExecutionUtil;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.project.DumbAwareAction;

import org.jetbrains.annotations.NotNull;

/**
 * Runs, with its executor, the Composer script the element in the event's context names (a script's key in composer.json),
 * through the run configuration the registered producer makes for it.
 */
public final class ComposerScriptRunFromContextAction extends DumbAwareAction {
  private final @NotNull Executor myExecutor;

  /**
   * Each instance is bound to one executor and takes that executor's action name as its own, e.g.
   * Run or Debug.
   */
  public ComposerScriptRunFromContextAction(@NotNull Executor executor) {
    super(executor.getActionName());
    myExecutor = executor;
  }

  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    // getConfiguration() is null when no producer accepts the element; then nothing runs.
    RunnerAndConfigurationSettings configuration = new ConfigurationContext(e.getData(CommonDataKeys.PSI_ELEMENT)).getConfiguration();
    if (configuration != null) {
      // Runs without adding the configuration to the project's run list.
      ExecutionUtil.runConfiguration(configuration, myExecutor);
    }
  }
}
