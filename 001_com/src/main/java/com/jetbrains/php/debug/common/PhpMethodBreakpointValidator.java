/*
 * Matches method names reported at a debugger stop against registered method breakpoints. It also
 * remembers, per reported name, the first line at which a matching method stopped.
 */
package com.jetbrains.php.debug.common;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.xdebugger.breakpoints.XBreakpoint;

import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpMethodBreakpointValidator {
  private final Set<XBreakpoint<PhpMethodBreakpointProperties>> myMethodBreakpoints;
  /**
   * Keyed by the name as reported, so "A->f" and "A::f" get separate entries, and entries are
   * never removed.
   */
  private final Object2IntMap<String> myMethodNameToFirstLine;

  public PhpMethodBreakpointValidator() {
    myMethodBreakpoints = new HashSet<>();
    myMethodNameToFirstLine = new Object2IntOpenHashMap<>();
  }

  public void addBreakpoint(XBreakpoint<PhpMethodBreakpointProperties> breakpoint) {
    myMethodBreakpoints.add(breakpoint);
  }

  public void addBreakpoints(Set<XBreakpoint<PhpMethodBreakpointProperties>> breakpointsSet) {
    myMethodBreakpoints.addAll(breakpointsSet);
  }

  public @Nullable XBreakpoint<PhpMethodBreakpointProperties> findMethodBreakpoint(@NotNull String method) {
    // Returns the first match in HashSet order, or null when the set is empty or nothing matches.
    for (XBreakpoint<PhpMethodBreakpointProperties> breakpoint : myMethodBreakpoints) {
      String sourceMethodFqn = breakpoint.getProperties().getStackFrameFunctionFqn();
      // The debugger reports instance methods as "Class->method", breakpoints store "Class::method"
      String reportedMethodFqn = StringUtil.replace(method, "->", "::");
      if (StringUtil.equals(sourceMethodFqn, reportedMethodFqn)) {
        return breakpoint;
      }
    }
    return null;
  }

  // Only the first line at which a method stops counts as a hit of its method breakpoint
  public @Nullable XBreakpoint<PhpMethodBreakpointProperties> findMethodBreakpointOnLine(@NotNull String stopMethodFqn, int stopLine) {
    XBreakpoint<PhpMethodBreakpointProperties> breakpoint = findMethodBreakpoint(stopMethodFqn);
    if (breakpoint == null) {
      return null;
    }

    if (!myMethodNameToFirstLine.containsKey(stopMethodFqn)) {
      myMethodNameToFirstLine.put(stopMethodFqn, stopLine);
      return breakpoint;
    }

    int lineNumber = myMethodNameToFirstLine.get(stopMethodFqn);
    if (lineNumber == stopLine) {
      return breakpoint;
    }
    return null;
  }
}
