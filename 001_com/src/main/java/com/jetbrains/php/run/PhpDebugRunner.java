/*
 * Runs PHP run configurations of one given class under the debug executor. execute hands the
 * environment to ExecutionManager, which calls back doExecute with the profile state. doExecute
 * saves all documents, casts the profile and delegates to the subclass's typed doExecute. The
 * static onSessionStart links a debug session and its process in both directions: stopping the
 * session unregisters its handler and kills a lingering process after a grace period, and the
 * process ending stops the session.
 */
package com.jetbrains.php.run;

import com.intellij.concurrency.JobScheduler;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.ExecutionManager;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.configurations.RunnerSettings;
import com.intellij.execution.executors.DefaultDebugExecutor;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessListener;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.runners.ProgramRunner;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.XDebugSessionListener;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.debug.connection.PhpDebugConnectionManager;
import com.jetbrains.php.util.connection.PhpIncomingDebugConnectionServer;

import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpDebugRunner<T extends PhpRunConfiguration<?>> implements ProgramRunner<RunnerSettings> {
    /**
     * Grace period in seconds between the session stopping and a forced kill of a process that is
     * still running.
     */
    private static final int TIMEOUT_SEC = 2;
    private final Class<T> myRunConfigurationClass;

    protected PhpDebugRunner(@NotNull Class<T> runConfigurationClass) {
        myRunConfigurationClass = runConfigurationClass;
    }

    /**
     * Subclasses call this once the session exists; both listeners it adds stay registered for the
     * lifetime of the session and process.
     */
    protected static void onSessionStart(@NotNull XDebugSession session,
                                         PhpIncomingDebugConnectionServer debugServer,
                                         String sessionId,
                                         PhpDebugConnectionManager connectionsManager,
                                         Project project,
                                         PhpInterpreter interpreter,
                                         ProcessHandler processHandler) {
        session.addSessionListener(new XDebugSessionListener() {
            @Override
            public void sessionStopped() {
                // The handler registered under sessionId is removed first, whatever state the
                // process is in.
                debugServer.unregisterSessionHandler(sessionId);
                connectionsManager.checkTouchedCli(project, interpreter.getName(), session);
                // Checked twice: here to skip scheduling when the process is already ending, and
                // again when the task fires, since the process may have exited during the two
                // seconds.
                if (!processHandler.isProcessTerminated() && !processHandler.isProcessTerminating()) {
                    // let the process exit on its own first, kill it only if it is still alive after the timeout
                    JobScheduler.getScheduler().schedule(() -> {
                        if (!processHandler.isProcessTerminated() && !processHandler.isProcessTerminating()) {
                            processHandler.destroyProcess();
                        }
                    }, TIMEOUT_SEC, TimeUnit.SECONDS);
                }
            }
        });
        processHandler.addProcessListener(new ProcessListener() {
            @Override
            public void processTerminated(@NotNull final ProcessEvent event) {
                // The guard breaks the cycle between the two listeners: a session stop leads to
                // destroyProcess, the resulting termination event then finds the session already
                // stopped and does nothing.
                if (!session.isStopped()) {
                    session.stop();
                }
            }
        });
    }

    @Override
    public boolean canRun(@NotNull String executorId, @NotNull RunProfile profile) {
        // Accepts only the debug executor and only profiles of the runner's configuration class,
        // so the same configuration under the run executor is left to other runners.
        return DefaultDebugExecutor.EXECUTOR_ID.equals(executorId) && myRunConfigurationClass.isInstance(profile);
    }

    @Override
    public final void execute(@NotNull ExecutionEnvironment environment) throws ExecutionException {
        // The descriptor returned by doExecute, possibly null, is what ExecutionManager shows for
        // the started profile.
        ExecutionManager.getInstance(environment.getProject()).startRunProfile(environment, state -> doExecute(state, environment));
    }

    @Nullable
    protected RunContentDescriptor doExecute(@NotNull RunProfileState state, @NotNull ExecutionEnvironment env)
            throws ExecutionException {

        // Unsaved editor changes are written to disk before the subclass starts anything, so the
        // debugged files on disk match the editors.
        FileDocumentManager.getInstance().saveAllDocuments();
        // The cast relies on canRun having accepted only instances of the runner's class for this
        // environment.
        @SuppressWarnings("unchecked")
        T conf = (T) env.getRunProfile();
        return doExecute(conf, state, env);
    }

    @Nullable
    protected abstract RunContentDescriptor doExecute(@NotNull T conf, @NotNull RunProfileState state, @NotNull ExecutionEnvironment env)
            throws ExecutionException;
}
