// Stand-in for the platform's RunContentBuilder: makes the run tab of a started run (its console and process) and shows it
// in the project's run content.
package com.intellij.execution.runners;

import com.intellij.execution.ExecutionResult;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.execution.ui.RunContentManager;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RunContentBuilder {
  private final ExecutionResult myExecutionResult;
  private final ExecutionEnvironment myEnvironment;

  public RunContentBuilder(@NotNull ExecutionResult executionResult, @NotNull ExecutionEnvironment environment) {
    myExecutionResult = executionResult;
    myEnvironment = environment;
  }

  /**
   * Ignores reuseContent, whose content and behaviour the platform copies; the platform also
   * leaves showing the tab to its caller.
   */
  public @NotNull RunContentDescriptor showRunContent(@Nullable RunContentDescriptor reuseContent) {
    JComponent component = myExecutionResult.getExecutionConsole() == null ? null : myExecutionResult.getExecutionConsole().getComponent();
    RunContentDescriptor descriptor = new RunContentDescriptor(myExecutionResult.getExecutionConsole(), myExecutionResult.getProcessHandler(),
                                                               component, myEnvironment.getRunProfile().getName());
    RunContentManager.getInstance(myEnvironment.getProject()).showRunContent(myEnvironment.getExecutor(), descriptor);
    return descriptor;
  }
}
