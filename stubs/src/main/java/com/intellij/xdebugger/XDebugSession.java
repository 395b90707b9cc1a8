// Stand-in for the platform's XDebugSession: a running debug session (its process, position, console and listeners).
package com.intellij.xdebugger;

import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.MessageType;
import com.intellij.xdebugger.breakpoints.XBreakpoint;
import com.intellij.xdebugger.frame.XStackFrame;
import com.intellij.xdebugger.frame.XSuspendContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Declares only part of the platform interface; methods such as stepOver, stepOut, pause and
 * getSessionName are absent here.
 */
public interface XDebugSession {
  com.intellij.openapi.actionSystem.DataKey<XDebugSession> DATA_KEY = com.intellij.openapi.actionSystem.DataKey.create("XDebugSessionTab.XDebugSession");

  @NotNull
  Project getProject();

  @NotNull
  XDebugProcess getDebugProcess();

  boolean isStopped();

  boolean isSuspended();

  @Nullable
  XSourcePosition getCurrentPosition();

  @Nullable
  XSourcePosition getTopFramePosition();

  @Nullable
  XStackFrame getCurrentStackFrame();

  @Nullable
  XSuspendContext getSuspendContext();

  void positionReached(@NotNull XSuspendContext suspendContext);

  boolean breakpointReached(@NotNull XBreakpoint<?> breakpoint, @Nullable String evaluatedLogExpression, @NotNull XSuspendContext suspendContext);

  void resume();

  void stop();

  void stepInto();

  void setPauseActionSupported(boolean isSupported);

  void reportMessage(@NotNull String message, @NotNull MessageType type);

  void addSessionListener(@NotNull XDebugSessionListener listener);

  void addSessionListener(@NotNull XDebugSessionListener listener, @NotNull Disposable parentDisposable);

  void removeSessionListener(@NotNull XDebugSessionListener listener);

  ConsoleView getConsoleView();

  RunContentDescriptor getRunContentDescriptor();

  void rebuildViews();
}
