/*
 * Builds a breakpoint_remove command that names the breakpoint to delete by its engine-given id.
 */
package com.jetbrains.php.debug.xdebug.dbgp.messages;

import org.jetbrains.annotations.NotNull;

public class BreakpointRemoveRequest extends DbgpRequest<BreakpointRemoveResponse> {
  public BreakpointRemoveRequest(@NotNull String breakpointId) {
    super(BREAKPOINT_REMOVE_REQUEST);
    addParameter(PARAMETER_BREAKPOINT_ID, breakpointId);
  }
}
