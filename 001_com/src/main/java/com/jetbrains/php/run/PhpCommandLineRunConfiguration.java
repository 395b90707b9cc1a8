/*
 * Builds the executable state for PHP command-line run configurations. getState resolves the
 * project-wide interpreter, builds command settings for it and returns a CommandLineState whose
 * startProcess hook does the rest later. That hook lets the subclass fill the command through
 * fillCommandSettings, then lets run-configuration extensions patch the command line, and only
 * then creates the process handler. Console filters are attached up front using a path mapper
 * taken from the same command object. Env file paths are kept in the settings object.
 */
package com.jetbrains.php.run;

import com.intellij.execution.EnvFilesOptions;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.Executor;
import com.intellij.execution.configurations.CommandLineState;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.configurations.PtyCommandLine;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.filters.Filter;
import com.intellij.execution.impl.ConsoleViewImpl;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessTerminatedListener;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.PathUtil;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.config.commandLine.PhpCommandSettings;
import com.jetbrains.php.config.commandLine.PhpCommandSettingsBuilder;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.debug.common.PhpDebugProcess;
import com.jetbrains.php.util.pathmapper.PhpPathMapper;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Subclasses supply fillCommandSettings; getState is final, so the order of interpreter lookup,
 * command building and process start cannot be changed per configuration.
 */
public abstract class PhpCommandLineRunConfiguration<S extends PhpRunConfigurationSettings>
        extends PhpRefactoringListenerRunConfiguration<S> implements RunConfigurationInterpreterProvider, EnvFilesOptions {

    protected PhpCommandLineRunConfiguration(Project project, ConfigurationFactory factory, String name) {
        super(project, factory, name);
    }

    @Override
    public @NotNull List<String> getEnvFilePaths() {
        return getSettings().getEnvFilePaths();
    }

    @Override
    public void setEnvFilePaths(@NotNull List<String> strings) {
        getSettings().setEnvFilePaths(strings);
    }

    @Nullable
    public final RunProfileState getState(@NotNull Executor executor, @NotNull ExecutionEnvironment env) throws ExecutionException {
        final Project project = getProject();
        final PhpInterpreter interpreter = getInterpreter();

        // With no interpreter, a headless application gets a null state, while a UI session gets
        // an ExecutionException carrying the builder's error text.
        if (interpreter == null) {
            if (ApplicationManager.getApplication().isHeadlessEnvironment()) {
                return null;
            }
            throw new ExecutionException(PhpCommandSettingsBuilder.getInterpreterNotFoundError());
        }

        // This one command object is captured by the anonymous state below, so the working
        // directory set here and the later subclass edits all land on the same settings.
        final PhpCommandSettings command = new PhpCommandSettingsBuilder(project, interpreter).build();

        // Only local interpreters get the guessed project directory as working directory; for a
        // remote interpreter, or when no directory can be guessed, the builder's own value is left
        // in place.
        VirtualFile projectDir = !interpreter.isRemote() ? ProjectUtil.guessProjectDir(project) : null;
        if (projectDir != null) {
            command.setWorkingDir(PathUtil.toSystemDependentName(projectDir.getPath()));
        }

        final CommandLineState commandLineState = new CommandLineState(env) {
            @Override
            @NotNull
            protected ConsoleView createConsole(@NotNull Executor executor) throws ExecutionException {
                // Output goes to the console view that PhpDebugProcess supplies for the project,
                // not to a default console created by CommandLineState.
                return PhpDebugProcess.getConsoleView(project);
            }

            @Override
            @NotNull
            protected ProcessHandler startProcess() throws ExecutionException {
                // Runs at process start rather than in getState, so an ExecutionException from the
                // subclass surfaces when the process is launched; the map passed is always empty
                // here.
                fillCommandSettings(Collections.emptyMap(), command);
                final GeneralCommandLine commandLine = command.createGeneralCommandLine(true);

                // Extensions see the finished command line, the runner id and the executor before
                // any process exists, so their changes take effect in the launched process.
                PhpRunConfigurationExtensionsManager.getInstance().patchCommandLine(getRunConfiguration(),
                                                                                    getRunnerSettings(), commandLine,
                                                                                    getEnvironment().getRunner().getRunnerId(),
                                                                                    getEnvironment().getExecutor());

                // Whether a pseudo-terminal is used follows the global PtyCommandLine setting, not
                // the run configuration.
                final ProcessHandler processHandler =
                        createProcessHandler(project, command, PtyCommandLine.isEnabled(), commandLine);

                PhpRunUtil.attachProcessOutputDebugDumper(processHandler);

                // Attached after the output dumper and before returning, so the termination
                // message is reported for every handler this state creates.
                ProcessTerminatedListener.attach(processHandler, project);
                return processHandler;
            }
        };
        // Filters are computed when the state is built, from the command's path processor, before
        // fillCommandSettings has run.
        commandLineState.addConsoleFilters(getConsoleMessageFilters(project, command.getPathProcessor().createPathMapper(project)));
        return commandLineState;
    }

    /**
     * The interpreter is read from project configuration, not from this configuration's settings.
     */
    @Override
    public PhpInterpreter getInterpreter() {
        return PhpProjectConfigurationFacade.getInstance(myProject).getInterpreter();
    }

    /**
     * Overridable so subclasses can replace or extend the default console filters.
     */
    protected Filter[] getConsoleMessageFilters(@NotNull Project project, @NotNull PhpPathMapper pathMapper) {
        return PhpExecutionUtil.getConsoleMessageFilters(project, pathMapper);
    }

    protected abstract void fillCommandSettings(@NotNull Map<String, String> strings, @NotNull PhpCommandSettings command)
            throws ExecutionException;
}
