// Stand-in for the platform's ExecutionManager: starts a run profile in its environment: the profile's state is made and handed
// to the starter, and the process of the content it gives back is started (once).
package com.intellij.execution;

import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.project.Project;
import com.intellij.util.ThrowableConvertor;

import org.jetbrains.annotations.NotNull;

@Service(Service.Level.PROJECT)
public final class ExecutionManager {
  public ExecutionManager(@NotNull Project project) {
  }

  public static ExecutionManager getInstance(@NotNull Project project) {
    return project.getService(ExecutionManager.class);
  }

  public void startRunProfile(@NotNull ExecutionEnvironment environment,
                              @NotNull ThrowableConvertor<? super RunProfileState, ? extends RunContentDescriptor, ExecutionException> starter)
    throws ExecutionException {
    RunProfileState state = environment.getRunProfile().getState(environment.getExecutor(), environment);
    if (state == null) return;
    // The platform also shows the descriptor's content; this stub only starts its process.
    RunContentDescriptor descriptor = starter.convert(state);
    ProcessHandler handler = descriptor != null ? descriptor.getProcessHandler() : null;
    if (handler != null && !handler.isStartNotified()) handler.startNotify();
  }
}
