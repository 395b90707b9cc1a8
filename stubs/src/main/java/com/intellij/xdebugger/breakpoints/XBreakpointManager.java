// Stand-in for the platform's XBreakpointManager: the project's breakpoints. A breakpoint added is handed to the running debug
// sessions' handlers of its type; one removed is taken back from them.
package com.intellij.xdebugger.breakpoints;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.xdebugger.XDebuggerManager;
import com.intellij.xdebugger.impl.breakpoints.XBreakpointBase;
import com.intellij.xdebugger.impl.breakpoints.XLineBreakpointImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Keeps breakpoints only in memory and has no default breakpoints for the types, unlike the
 * platform, which stores them with the project and adds each type's default breakpoint.
 */
public class XBreakpointManager {
  private final XDebuggerManager myDebuggerManager;
  private final List<XBreakpoint<?>> myBreakpoints = new CopyOnWriteArrayList<>();

  public XBreakpointManager(@NotNull XDebuggerManager debuggerManager) {
    myDebuggerManager = debuggerManager;
  }

  @NotNull
  public <T extends XBreakpointProperties> XBreakpoint<T> addBreakpoint(@NotNull XBreakpointType<XBreakpoint<T>, T> type, @Nullable T properties) {
    XBreakpoint<T> breakpoint = new XBreakpointBase<>(type, properties);
    add(breakpoint);
    return breakpoint;
  }

  @NotNull
  public <T extends XBreakpointProperties> XLineBreakpoint<T> addLineBreakpoint(@NotNull XLineBreakpointType<T> type, @NotNull String fileUrl,
                                                                                int line, @Nullable T properties) {
    XLineBreakpoint<T> breakpoint = new XLineBreakpointImpl<>(type, fileUrl, line, properties);
    add(breakpoint);
    return breakpoint;
  }

  /** Adds a line breakpoint (a temporary one is meant to go once it is hit; here it stays until removed). */
  @NotNull
  public <T extends XBreakpointProperties> XLineBreakpoint<T> addLineBreakpoint(@NotNull XLineBreakpointType<T> type, @NotNull String fileUrl,
                                                                                int line, @Nullable T properties, boolean temporary) {
    return addLineBreakpoint(type, fileUrl, line, properties);
  }

  /** The breakpoints of the type on the line of the file. */
  @NotNull
  public <P extends XBreakpointProperties> java.util.Collection<XLineBreakpoint<P>> findBreakpointsAtLine(@NotNull XLineBreakpointType<P> type,
                                                                                                        @NotNull VirtualFile file, int line) {
    List<XLineBreakpoint<P>> result = new ArrayList<>();
    for (XLineBreakpoint<P> breakpoint : getBreakpoints(type)) {
      if (breakpoint.getLine() == line && file.getUrl().equals(breakpoint.getFileUrl())) result.add(breakpoint);
    }
    return result;
  }

  private void add(@NotNull XBreakpoint<?> breakpoint) {
    myBreakpoints.add(breakpoint);
    // Calls the debugger manager directly; no breakpoint listener events are sent, as they are in
    // the platform.
    myDebuggerManager.breakpointAdded(breakpoint);
  }

  public void removeBreakpoint(@NotNull XBreakpoint<?> breakpoint) {
    if (myBreakpoints.remove(breakpoint)) {
      myDebuggerManager.breakpointRemoved(breakpoint);
    }
  }

  public XBreakpoint<?> @NotNull [] getAllBreakpoints() {
    return myBreakpoints.toArray(new XBreakpoint[0]);
  }

  @NotNull
  public <B extends XBreakpoint<?>> List<B> getBreakpoints(@NotNull XBreakpointType<B, ?> type) {
    List<B> result = new ArrayList<>();
    for (XBreakpoint<?> breakpoint : myBreakpoints) {
      if (breakpoint.getType() == type) {
        @SuppressWarnings("unchecked") B b = (B)breakpoint;
        result.add(b);
      }
    }
    return result;
  }

  @Nullable
  public <P extends XBreakpointProperties> XLineBreakpoint<P> findBreakpointAtLine(@NotNull XLineBreakpointType<P> type, @NotNull VirtualFile file,
                                                                                   int line) {
    for (XLineBreakpoint<P> breakpoint : getBreakpoints(type)) {
      if (breakpoint.getLine() == line && file.getUrl().equals(breakpoint.getFileUrl())) {
        return breakpoint;
      }
    }
    return null;
  }
}
