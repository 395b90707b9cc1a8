// Stand-in for the platform's ExecutionDataKeys: the data keys of a run's UI.
package com.intellij.openapi.actionSystem;

import com.intellij.execution.runners.ExecutionEnvironment;

public final class ExecutionDataKeys {
  public static final DataKey<ExecutionEnvironment> EXECUTION_ENVIRONMENT = DataKey.create("executionEnvironment");

  private ExecutionDataKeys() {
  }
}
