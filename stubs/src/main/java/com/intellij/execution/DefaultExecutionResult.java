// Stand-in for the platform's DefaultExecutionResult: a console and a process handler.
package com.intellij.execution;

import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.ui.ExecutionConsole;

public class DefaultExecutionResult implements ExecutionResult {
  private final ExecutionConsole myConsole;
  private final ProcessHandler myProcessHandler;
  private com.intellij.openapi.actionSystem.AnAction[] myRestartActions = com.intellij.openapi.actionSystem.AnAction.EMPTY_ARRAY;

  public DefaultExecutionResult(ExecutionConsole console, ProcessHandler processHandler) {
    myConsole = console;
    myProcessHandler = processHandler;
  }

  @Override
  public ExecutionConsole getExecutionConsole() {
    return myConsole;
  }

  @Override
  public ProcessHandler getProcessHandler() {
    return myProcessHandler;
  }

  /** The actions offered to run again (a rerun of the failed tests, …). */
  public void setRestartActions(com.intellij.openapi.actionSystem.AnAction... restartActions) {
    myRestartActions = restartActions;
  }

  public com.intellij.openapi.actionSystem.AnAction[] getRestartActions() {
    return myRestartActions;
  }
}
