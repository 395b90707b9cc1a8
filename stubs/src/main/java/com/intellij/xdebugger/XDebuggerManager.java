// Stand-in for the platform's XDebuggerManager: the project's debug sessions and breakpoint manager (a project service). Starting
// a session makes its debug process and hands it the breakpoints its handlers take.
package com.intellij.xdebugger;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.project.Project;
import com.intellij.xdebugger.breakpoints.XBreakpoint;
import com.intellij.xdebugger.breakpoints.XBreakpointHandler;
import com.intellij.xdebugger.breakpoints.XBreakpointManager;
import com.intellij.xdebugger.impl.XDebugSessionImpl;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Service(Service.Level.PROJECT)
public final class XDebuggerManager {
  private final Project myProject;
  private final XBreakpointManager myBreakpointManager = new XBreakpointManager(this);
  private final List<XDebugSessionImpl> mySessions = new CopyOnWriteArrayList<>();

  public XDebuggerManager(@NotNull Project project) {
    myProject = project;
  }

  public static XDebuggerManager getInstance(@NotNull Project project) {
    return project.getService(XDebuggerManager.class);
  }

  @NotNull
  public XBreakpointManager getBreakpointManager() {
    return myBreakpointManager;
  }

  public XDebugSession @NotNull [] getDebugSessions() {
    return mySessions.toArray(new XDebugSession[0]);
  }

  /**
   * The session started last that is still running.
   */
  @Nullable
  public XDebugSession getCurrentSession() {
    // Returns the session started last that has not stopped, whereas the platform returns the
    // session selected in its debugger UI.
    for (int i = mySessions.size() - 1; i >= 0; i--) {
      if (!mySessions.get(i).isStopped()) return mySessions.get(i);
    }
    return null;
  }

  @NotNull
  public XDebugSession startSession(@NotNull ExecutionEnvironment environment, @NotNull XDebugProcessStarter processStarter)
    throws ExecutionException {
    return start(environment.getRunProfile().getName(), processStarter);
  }

  @NotNull
  public XDebugSession startSessionAndShowTab(@NotNull String sessionName, @Nullable RunContentDescriptor contentToReuse,
                                              boolean showToolWindowOnSuspendOnly, @NotNull XDebugProcessStarter starter)
    throws ExecutionException {
    // No tab or tool window is shown: the reused content, the icon and showToolWindowOnSuspendOnly
    // are ignored here, unlike the platform.
    return start(sessionName, starter);
  }

  /** A session shown in a tab with the icon given (no tabs here). */
  @NotNull
  public XDebugSession startSessionAndShowTab(@NotNull String sessionName, @Nullable javax.swing.Icon icon, @Nullable RunContentDescriptor contentToReuse,
                                              boolean showToolWindowOnSuspendOnly, @NotNull XDebugProcessStarter starter)
    throws ExecutionException {
    return start(sessionName, starter);
  }

  @NotNull
  private XDebugSession start(@NotNull String sessionName, @NotNull XDebugProcessStarter starter) throws ExecutionException {
    XDebugSessionImpl session = new XDebugSessionImpl(myProject, sessionName);
    XDebugProcess process = starter.start(session);
    mySessions.add(session);
    session.init(process);
    // Hands every breakpoint, disabled ones included, to the matching handlers, while the platform
    // registers only enabled breakpoints and none while breakpoints are muted.
    for (XBreakpoint<?> breakpoint : myBreakpointManager.getAllBreakpoints()) {
      register(process, breakpoint);
    }
    return session;
  }

  public void breakpointAdded(@NotNull XBreakpoint<?> breakpoint) {
    for (XDebugSessionImpl session : mySessions) {
      if (!session.isStopped()) register(session.getDebugProcess(), breakpoint);
    }
  }

  public void breakpointRemoved(@NotNull XBreakpoint<?> breakpoint) {
    for (XDebugSessionImpl session : mySessions) {
      if (session.isStopped()) continue;
      for (XBreakpointHandler<?> handler : session.getDebugProcess().getBreakpointHandlers()) {
        if (handler.getBreakpointTypeClass().isInstance(breakpoint.getType())) {
          unregister(handler, breakpoint);
        }
      }
    }
  }

  private static void register(@NotNull XDebugProcess process, @NotNull XBreakpoint<?> breakpoint) {
    for (XBreakpointHandler<?> handler : process.getBreakpointHandlers()) {
      if (handler.getBreakpointTypeClass().isInstance(breakpoint.getType())) {
        @SuppressWarnings("unchecked") XBreakpointHandler<XBreakpoint<?>> h = (XBreakpointHandler<XBreakpoint<?>>)handler;
        h.registerBreakpoint(breakpoint);
      }
    }
  }

  @SuppressWarnings("unchecked")
  private static void unregister(@NotNull XBreakpointHandler<?> handler, @NotNull XBreakpoint<?> breakpoint) {
    ((XBreakpointHandler<XBreakpoint<?>>)handler).unregisterBreakpoint(breakpoint, false);
  }
}
