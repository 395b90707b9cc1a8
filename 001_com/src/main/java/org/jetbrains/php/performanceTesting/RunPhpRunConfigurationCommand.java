/*
 * Runs a named run configuration of the open project on the calling thread, blocks until its
 * process ends, and then prints the console text to standard output. The name is taken from the
 * command text after the prefix. The first registered program runner that accepts the Run executor
 * and the configuration is chosen, and the nested fallback runner is used when none does. A
 * failure while checking, preparing or running surfaces as an IllegalStateException that names the
 * configuration.
 */
package org.jetbrains.php.performanceTesting;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.ExecutionResult;
import com.intellij.execution.Executor;
import com.intellij.execution.RunManager;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.configurations.RunnerSettings;
import com.intellij.execution.executors.DefaultRunExecutor;
import com.intellij.execution.impl.ConsoleViewImpl;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.runners.ProgramRunner;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.playback.PlaybackContext;
import com.intellij.openapi.ui.playback.commands.AbstractCommand;
import com.intellij.openapi.util.ActionCallback;
import com.jetbrains.performancePlugin.utils.ActionCallbackProfilerStopper;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.concurrency.Promise;
import org.jetbrains.concurrency.Promises;

/**
 * Playback command that runs the project's run configuration of the given name with the Run executor and is done
 * when its process has finished: {@code %runPhpRunConfiguration <name>}. The console's text is printed.
 */
public class RunPhpRunConfigurationCommand extends AbstractCommand {

  public static final String PREFIX = "%runPhpRunConfiguration";

  /**
   * The platform's program-runner extension point. Its list is searched in order and the first
   * runner able to run is taken.
   */
  private static final ExtensionPointName<ProgramRunner<?>> RUNNER_EP = ExtensionPointName.create("com.intellij.programRunner");

  public RunPhpRunConfigurationCommand(@NotNull String text, int line) {
    super(text, line);
  }

  @Override
  protected @NotNull Promise<Object> _execute(@NotNull PlaybackContext context) {
    ActionCallback callback = new ActionCallbackProfilerStopper();
    Project project = context.getProject();
    // E.g. "%runPhpRunConfiguration  Unit tests " gives the name "Unit tests": trim drops the
    // space after the prefix and any trailing whitespace.
    String name = getText().substring(PREFIX.length()).trim();
    // The first configuration with exactly that name is used. An unknown name throws
    // IllegalArgumentException before anything runs.
    RunConfiguration configuration = RunManager.getInstance(project).getAllConfigurationsList().stream()
      .filter(c -> name.equals(c.getName())).findFirst()
      .orElseThrow(() -> new IllegalArgumentException("no run configuration named '" + name + "'"));
    Executor executor = DefaultRunExecutor.getRunExecutorInstance();
    // PlainRunner is used only when no registered runner can run this configuration with the Run
    // executor.
    ProgramRunner<?> runner = RUNNER_EP.getExtensionList().stream()
      .filter(r -> r.canRun(executor.getId(), configuration)).findFirst().orElse(PlainRunner.INSTANCE);
    try {
      // An invalid configuration fails here, before any state is built, and the exception is
      // wrapped below.
      configuration.checkConfiguration();
      RunProfileState state = configuration.getState(executor, new ExecutionEnvironment(executor, runner, configuration, project));
      ExecutionResult result = state != null ? state.execute(executor, runner) : null;
      // A null state and a null execution result both end here as "nothing to run".
      if (result == null) throw new IllegalStateException("nothing to run: " + name);
      ProcessHandler handler = result.getProcessHandler();
      // startNotify starts the handler's lifecycle, and waitFor then blocks until the process has
      // ended, so the callback is done only after the run.
      handler.startNotify();
      handler.waitFor();
      // Only a ConsoleViewImpl console has its text printed; other consoles print nothing.
      if (result.getExecutionConsole() instanceof ConsoleViewImpl console) System.out.print(console.getText());
    }
    catch (Exception e) {
      // Every exception from the try block is wrapped, including the one thrown above. A missing
      // result for configuration X therefore reads "X: nothing to run: X".
      throw new IllegalStateException(name + ": " + e.getMessage(), e);
    }
    callback.setDone();
    return Promises.toPromise(callback);
  }

  /** Runs a profile's state with the Run executor when no registered runner takes it. */
  private static final class PlainRunner implements ProgramRunner<RunnerSettings> {
    /**
     * The runner holds no state, so one shared instance serves every run.
     */
    static final PlainRunner INSTANCE = new PlainRunner();

    @Override
    public @NotNull String getRunnerId() {
      return "Run";
    }

    @Override
    public boolean canRun(@NotNull String executorId, @NotNull RunProfile profile) {
      // Any profile is accepted; only the executor is checked.
      return DefaultRunExecutor.EXECUTOR_ID.equals(executorId);
    }

    @Override
    public void execute(@NotNull ExecutionEnvironment environment) throws ExecutionException {
      // Builds the state from the environment's own profile and executor and executes it. The
      // execution result is not kept, and a null state does nothing.
      RunProfileState state = environment.getRunProfile().getState(environment.getExecutor(), environment);
      if (state != null) state.execute(environment.getExecutor(), this);
    }
  }
}
