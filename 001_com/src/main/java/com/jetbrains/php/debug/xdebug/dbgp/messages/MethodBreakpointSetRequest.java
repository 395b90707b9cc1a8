package com.jetbrains.php.debug.xdebug.dbgp.messages;

import org.jetbrains.annotations.NotNull;

/**
 * Breaks when a function is called; "Class::method" names a method, given as "-a Class -m method".
 */
public class MethodBreakpointSetRequest extends BreakpointSetRequest {
  public MethodBreakpointSetRequest(@NotNull String functionFqn) {
    super("call");
    // Only the first "::" splits. "A::b" gives -a A -m b, and a name without "::" goes as -m
    // alone.
    int separator = functionFqn.indexOf("::");
    if (separator >= 0) {
      addParameter("a", functionFqn.substring(0, separator));
      addParameter(PARAMETER_M, functionFqn.substring(separator + 2));
    }
    else {
      addParameter(PARAMETER_M, functionFqn);
    }
  }
}
