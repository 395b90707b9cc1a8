// Stand-in for the platform's SMTestRunnerConnectionUtil: makes the console a test framework's run shows its output in.
package com.intellij.execution.testframework.sm;

import com.intellij.execution.testframework.sm.runner.SMTRunnerConsoleProperties;
import com.intellij.execution.testframework.sm.runner.ui.SMTRunnerConsoleView;
import com.intellij.execution.testframework.ui.BaseTestsOutputConsoleView;

import org.jetbrains.annotations.NotNull;

public final class SMTestRunnerConnectionUtil {
  private SMTestRunnerConnectionUtil() {
  }

  public static @NotNull BaseTestsOutputConsoleView createConsole(@NotNull String testFrameworkName,
                                                                  @NotNull SMTRunnerConsoleProperties consoleProperties) {
    // testFrameworkName is ignored and no UI is set up, unlike the platform's console.
    return new SMTRunnerConsoleView(consoleProperties);
  }

  /** The test console of the framework, showing the process's output and results. */
  public static @NotNull BaseTestsOutputConsoleView createAndAttachConsole(@NotNull String testFrameworkName,
                                                                           @NotNull com.intellij.execution.process.ProcessHandler processHandler,
                                                                           @NotNull SMTRunnerConsoleProperties consoleProperties) {
    BaseTestsOutputConsoleView console = createConsole(testFrameworkName, consoleProperties);
    console.attachToProcess(processHandler);
    return console;
  }
}
