// Stand-in for the platform's ExecutorAction: the actions of a run marker, one per way of running (Run, Debug): each
// runs the configuration a registered producer makes from the marker's element with its executor.
package com.intellij.execution.lineMarker;

import com.intellij.execution.Executor;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.actions.ConfigurationContext;
import com.intellij.execution.executors.DefaultDebugExecutor;
import com.intellij.execution.executors.DefaultRunExecutor;
import com.intellij.execution.runners.ExecutionUtil;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;

import org.jetbrains.annotations.NotNull;

public final class ExecutorAction extends AnAction {
  private final Executor myExecutor;

  private ExecutorAction(@NotNull Executor executor) {
    myExecutor = executor;
  }

  public static AnAction @NotNull [] getActions() {
    return new AnAction[]{new ExecutorAction(DefaultRunExecutor.getRunExecutorInstance()),
      new ExecutorAction(DefaultDebugExecutor.getDebugExecutorInstance())};
  }

  public @NotNull Executor getExecutor() {
    return myExecutor;
  }

  @Override
  public void actionPerformed(AnActionEvent e) {
    RunnerAndConfigurationSettings configuration = new ConfigurationContext(e.getData(CommonDataKeys.PSI_ELEMENT)).getConfiguration();
    if (configuration != null) ExecutionUtil.runConfiguration(configuration, myExecutor);
  }
}
