// Stand-in for the platform's TestFrameworkRunningModel: what a test run's view knows; here the console properties it was made with.
package com.intellij.execution.testframework;

import com.intellij.execution.testframework.sm.runner.SMTRunnerConsoleProperties;

public interface TestFrameworkRunningModel {
  SMTRunnerConsoleProperties getProperties();
}
