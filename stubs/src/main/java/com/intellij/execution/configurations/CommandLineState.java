// Stand-in for the platform's CommandLineState: a run that starts a process and shows its output in a console with the filters given.
package com.intellij.execution.configurations;

import com.intellij.execution.DefaultExecutionResult;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.ExecutionResult;
import com.intellij.execution.Executor;
import com.intellij.execution.filters.Filter;
import com.intellij.execution.impl.ConsoleViewImpl;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.runners.ProgramRunner;
import com.intellij.execution.ui.ConsoleView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public abstract class CommandLineState implements RunProfileState {
  private final ExecutionEnvironment myEnvironment;
  private final List<Filter> myFilters = new ArrayList<>();

  protected CommandLineState(ExecutionEnvironment environment) {
    myEnvironment = environment;
  }

  public ExecutionEnvironment getEnvironment() {
    return myEnvironment;
  }

  public RunnerSettings getRunnerSettings() {
    // Always null in this stub; the platform's CommandLineState returns the environment's runner
    // settings.
    return null;
  }

  public void addConsoleFilters(Filter... filters) {
    myFilters.addAll(Arrays.asList(filters));
  }

  @NotNull
  protected abstract ProcessHandler startProcess() throws ExecutionException;

  /** The console the process's output goes to: a plain console of the project unless the state makes its own. */
  @NotNull
  protected ConsoleView createConsole(@NotNull Executor executor) throws ExecutionException {
    return new ConsoleViewImpl(myEnvironment.getProject(), true);
  }

  @Override
  public @NotNull ExecutionResult execute(@NotNull Executor executor, @NotNull ProgramRunner<?> runner) throws ExecutionException {
    ProcessHandler processHandler = startProcess();
    ConsoleView console = createConsole(executor);
    for (Filter filter : myFilters) {
      console.addMessageFilter(filter);
    }
    console.attachToProcess(processHandler);
    return new DefaultExecutionResult(console, processHandler);
  }
}
