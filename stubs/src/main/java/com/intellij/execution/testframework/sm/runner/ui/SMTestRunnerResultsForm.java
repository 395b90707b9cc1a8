// Stand-in for the platform's SMTestRunnerResultsForm: the results view of a test console: the run's tree under its root.
package com.intellij.execution.testframework.sm.runner.ui;

import com.intellij.execution.testframework.TestFrameworkRunningModel;
import com.intellij.execution.testframework.sm.runner.SMTRunnerConsoleProperties;
import com.intellij.execution.testframework.sm.runner.SMTestProxy;

import org.jetbrains.annotations.NotNull;

/**
 * This stub holds only the root, with no tree view, unlike the platform's form, which is a Swing
 * results panel.
 */
public class SMTestRunnerResultsForm implements TestFrameworkRunningModel {
  private final SMTRunnerConsoleProperties myProperties;
  private final SMTestProxy.SMRootTestProxy myRoot = new SMTestProxy.SMRootTestProxy();

  public SMTestRunnerResultsForm(@NotNull SMTRunnerConsoleProperties properties) {
    myProperties = properties;
    myRoot.setLocator(properties.getTestLocator());
  }

  @Override
  public SMTRunnerConsoleProperties getProperties() {
    return myProperties;
  }

  public @NotNull SMTestProxy.SMRootTestProxy getRoot() {
    return myRoot;
  }
}
