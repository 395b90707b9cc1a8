// Stand-in for the platform's RunContentManager: the run tabs of a project, one per descriptor (an equal descriptor replaces the
// tab shown before); each tab lives in the tool window of its executor, when that window is registered.
package com.intellij.execution.ui;

import com.intellij.execution.Executor;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.ui.content.Content;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Service(Service.Level.PROJECT)
public final class RunContentManager {
  private final Project myProject;
  private final Map<RunContentDescriptor, Executor> myShown = new LinkedHashMap<>();
  private RunContentDescriptor mySelected;

  public RunContentManager(Project project) {
    myProject = project;
  }

  public static RunContentManager getInstance(@NotNull Project project) {
    return project.getService(RunContentManager.class);
  }

  public synchronized void showRunContent(@NotNull Executor executor, @NotNull RunContentDescriptor descriptor) {
    myShown.remove(descriptor);
    myShown.put(descriptor, executor);
    // Here the tab is put in no tool window; the platform adds it to the executor's window.
    descriptor.setAttachedContent(new Content(descriptor.getComponent(), descriptor.getDisplayName()));
    mySelected = descriptor;
  }

  public synchronized void toFrontRunContent(@NotNull Executor executor, @NotNull RunContentDescriptor descriptor) {
    if (myShown.containsKey(descriptor)) mySelected = descriptor;
    ToolWindow window = getToolWindowByDescriptor(descriptor);
    if (window != null) window.show();
  }

  /** The tool window the descriptor's tab is in: null when it is not shown or its executor has no window. */
  public synchronized @Nullable ToolWindow getToolWindowByDescriptor(@NotNull RunContentDescriptor descriptor) {
    Executor executor = myShown.get(descriptor);
    return executor == null ? null : ToolWindowManager.getInstance(myProject).getToolWindow(executor.getId());
  }

  public synchronized @Nullable RunContentDescriptor getSelectedContent() {
    return mySelected;
  }
}
