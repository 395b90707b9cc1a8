// Stand-in for the platform's SMTRunnerConsoleView: the test console; its results viewer answers for the run it shows.
package com.intellij.execution.testframework.sm.runner.ui;

import com.intellij.execution.testframework.TestFrameworkRunningModel;
import com.intellij.execution.testframework.sm.runner.SMTRunnerConsoleProperties;
import com.intellij.execution.testframework.ui.BaseTestsOutputConsoleView;

import org.jetbrains.annotations.NotNull;

public class SMTRunnerConsoleView extends BaseTestsOutputConsoleView {
  public SMTRunnerConsoleView(@NotNull SMTRunnerConsoleProperties properties) {
    super(properties);
  }

  public TestFrameworkRunningModel getResultsViewer() {
    return this::getProperties;
  }
}
