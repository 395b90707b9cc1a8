// Stand-in for the platform's AbstractRerunFailedTestsAction: an action of a test console that reruns the failed tests of the
// model it is given: the framework makes a run profile of them, which is run like the first run and shown in a new tab.
package com.intellij.execution.testframework.actions;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.ExecutionResult;
import com.intellij.execution.Executor;
import com.intellij.execution.configurations.RunConfigurationBase;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.runners.GenericProgramRunner;
import com.intellij.execution.runners.RunContentBuilder;
import com.intellij.execution.testframework.AbstractTestProxy;
import com.intellij.execution.testframework.TestFrameworkRunningModel;
import com.intellij.execution.testframework.sm.runner.SMTRunnerConsoleProperties;
import com.intellij.execution.testframework.sm.runner.ui.SMTestRunnerResultsForm;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComponentContainer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractRerunFailedTestsAction extends AnAction {
  protected SMTRunnerConsoleProperties myConsoleProperties;
  private Supplier<TestFrameworkRunningModel> myModelProvider;

  protected AbstractRerunFailedTestsAction() {
  }

  /**
   * The container is ignored, where the platform's action registers its shortcut on the
   * container's component.
   */
  protected AbstractRerunFailedTestsAction(@NotNull ComponentContainer componentContainer) {
  }

  public void init(SMTRunnerConsoleProperties consoleProperties) {
    myConsoleProperties = consoleProperties;
  }

  public void setModelProvider(Supplier<TestFrameworkRunningModel> modelProvider) {
    myModelProvider = modelProvider;
  }

  public TestFrameworkRunningModel getModel() {
    return myModelProvider == null ? null : myModelProvider.get();
  }

  /** The failed tests (and failed suites) of the model's run. */
  protected @NotNull List<AbstractTestProxy> getFailedTests(@NotNull Project project) {
    List<AbstractTestProxy> failed = new ArrayList<>();
    if (getModel() instanceof SMTestRunnerResultsForm form) {
      for (AbstractTestProxy proxy : form.getRoot().getAllTests()) {
        if (proxy.isDefect()) failed.add(proxy);
      }
    }
    return failed;
  }

  /** The profile that runs the failed tests again, or null when they cannot be. */
  protected abstract @Nullable MyRunProfile getRunProfile(@NotNull ExecutionEnvironment environment);

  @Override
  public void actionPerformed(AnActionEvent e) {
    Executor executor = myConsoleProperties.getExecutor();
    Project project = myConsoleProperties.getProject();
    // The environment comes from the console properties, not from the event, whose data the
    // platform reads the run's environment from and copies for the rerun.
    ExecutionEnvironment first = new ExecutionEnvironment(executor, RERUNNER, myConsoleProperties.getConfiguration(), project);
    MyRunProfile profile = getRunProfile(first);
    if (profile == null) return;
    try {
      RERUNNER.execute(new ExecutionEnvironment(executor, RERUNNER, profile, project));
    }
    catch (ExecutionException ex) {
      Logger.getInstance(AbstractRerunFailedTestsAction.class).warn("cannot rerun the failed tests", ex);
    }
  }

  private static final GenericProgramRunner<?> RERUNNER = new GenericProgramRunner<>() {
    @Override
    public @NotNull String getRunnerId() {
      return "RerunFailedTests";
    }

    @Override
    public boolean canRun(@NotNull String executorId, @NotNull RunProfile profile) {
      // Any profile is taken and no registered runner is looked up, where the platform runs the
      // profile with the runner registered for it and the executor.
      return true;
    }

    @Override
    protected @Nullable RunContentDescriptor doExecute(@NotNull RunProfileState state, @NotNull ExecutionEnvironment environment)
      throws ExecutionException {
      ExecutionResult result = state.execute(environment.getExecutor(), this);
      return result == null ? null : new RunContentBuilder(result, environment).showRunContent(null);
    }
  };

  /** A run of some of a configuration's tests: the configuration it is made from is its peer. */
  public abstract static class MyRunProfile implements RunProfile {
    private final RunConfigurationBase<?> myConfiguration;

    protected MyRunProfile(@NotNull RunConfigurationBase<?> configuration) {
      myConfiguration = configuration;
    }

    public @NotNull RunConfigurationBase<?> getPeer() {
      return myConfiguration;
    }

    public @NotNull Project getProject() {
      return myConfiguration.getProject();
    }

    @Override
    public String getName() {
      return myConfiguration.getName();
    }
  }
}
