// Stand-in for the platform's DebuggerUIUtil: finds the debug session an action is performed in (the project's current one).
package com.intellij.xdebugger.impl.ui;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.XDebuggerManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class DebuggerUIUtil {
  private DebuggerUIUtil() {
  }

  @Nullable
  public static XDebugSession getSession(@NotNull AnActionEvent e) {
    Project project = e.getProject();
    return project == null ? null : XDebuggerManager.getInstance(project).getCurrentSession();
  }
}
