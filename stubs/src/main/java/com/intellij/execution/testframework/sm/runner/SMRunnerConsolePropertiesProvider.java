// Stand-in for the platform's SMRunnerConsolePropertiesProvider: a run configuration that makes the properties of its test console.
package com.intellij.execution.testframework.sm.runner;

import com.intellij.execution.Executor;

import org.jetbrains.annotations.NotNull;

public interface SMRunnerConsolePropertiesProvider {
  @NotNull
  SMTRunnerConsoleProperties createTestConsoleProperties(@NotNull Executor executor);
}
