// Stand-in for the platform's CoverageExecutor: the "Run with Coverage" way of running a configuration.
package com.intellij.coverage;

import com.intellij.execution.Executor;

import org.jetbrains.annotations.NotNull;

public class CoverageExecutor extends Executor {
  public static final String EXECUTOR_ID = "Coverage";

  @Override
  public @NotNull String getId() {
    return EXECUTOR_ID;
  }
}
