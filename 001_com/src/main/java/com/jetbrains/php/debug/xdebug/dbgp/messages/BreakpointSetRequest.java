package com.jetbrains.php.debug.xdebug.dbgp.messages;

import org.jetbrains.annotations.NotNull;

/**
 * breakpoint_set with "-t type"; the subclasses add what the type needs.
 */
public abstract class BreakpointSetRequest extends DbgpRequest<BreakpointSetResponse> {
  protected static final String PARAMETER_TYPE = "t";

  protected BreakpointSetRequest(@NotNull String type) {
    super(BREAKPOINT_SET_REQUEST);
    // The type option is written first, before any options the subclasses add.
    addParameter(PARAMETER_TYPE, type);
  }
}
