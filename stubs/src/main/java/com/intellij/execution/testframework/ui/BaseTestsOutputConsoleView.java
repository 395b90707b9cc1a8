// Stand-in for the platform's BaseTestsOutputConsoleView: a console that shows a test run's output, made for the run's console properties.
package com.intellij.execution.testframework.ui;

import com.intellij.execution.impl.ConsoleViewImpl;
import com.intellij.execution.testframework.sm.runner.SMTRunnerConsoleProperties;

import org.jetbrains.annotations.NotNull;

public class BaseTestsOutputConsoleView extends ConsoleViewImpl {
  private final SMTRunnerConsoleProperties myProperties;

  public BaseTestsOutputConsoleView(@NotNull SMTRunnerConsoleProperties properties) {
    super(properties.getProject(), true);
    myProperties = properties;
  }

  public SMTRunnerConsoleProperties getProperties() {
    return myProperties;
  }
}
