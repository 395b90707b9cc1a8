// Stand-in for the platform's AbstractRerunFailedTestsAction: an action of a test console that reruns the failed tests of the model it is given.
package com.intellij.execution.testframework.actions;

import com.intellij.execution.testframework.TestFrameworkRunningModel;
import com.intellij.openapi.actionSystem.AnAction;

import java.util.function.Supplier;

public abstract class AbstractRerunFailedTestsAction extends AnAction {
  private Supplier<TestFrameworkRunningModel> myModelProvider;

  public void setModelProvider(Supplier<TestFrameworkRunningModel> modelProvider) {
    myModelProvider = modelProvider;
  }

  public TestFrameworkRunningModel getModel() {
    return myModelProvider == null ? null : myModelProvider.get();
  }
}
