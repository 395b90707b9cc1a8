package com.jetbrains.php.debug.xdebug.dbgp.messages;

import org.jetbrains.annotations.NotNull;

/**
 * Breaks when an exception of the named class is thrown ("*" for any).
 */
public class ExceptionBreakpointSetRequest extends BreakpointSetRequest {
  public ExceptionBreakpointSetRequest(@NotNull String exception) {
    super("exception");
    // Backslashes in namespaced class names are written as they are unless the name has a space or
    // a quote.
    addParameter("x", exception);
  }
}
