// Stand-in for the platform's ExecutionUtil: runs a run configuration again the way it was run.
package com.intellij.execution.runners;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.diagnostic.Logger;

import org.jetbrains.annotations.NotNull;

public final class ExecutionUtil {
  private ExecutionUtil() {
  }

  /** Runs the environment's configuration again with its runner; a failure to start is logged. */
  public static void restart(@NotNull ExecutionEnvironment environment) {
    try {
      environment.getRunner().execute(environment);
    }
    catch (ExecutionException e) {
      Logger.getInstance(ExecutionUtil.class).warn("cannot restart " + environment.getRunProfile(), e);
    }
  }
}
