// Stand-in for the platform's RunContextAction: the context menu's action that runs, with its executor, the configuration a
// registered producer makes from the selected element.
package com.intellij.execution.actions;

import com.intellij.execution.Executor;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.runners.ExecutionUtil;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;

import org.jetbrains.annotations.NotNull;

public class RunContextAction extends AnAction {
  private final Executor myExecutor;

  public RunContextAction(@NotNull Executor executor) {
    myExecutor = executor;
  }

  @Override
  public void actionPerformed(AnActionEvent e) {
    RunnerAndConfigurationSettings configuration = new ConfigurationContext(e.getData(CommonDataKeys.PSI_ELEMENT)).getConfiguration();
    if (configuration != null) ExecutionUtil.runConfiguration(configuration, myExecutor);
  }
}
