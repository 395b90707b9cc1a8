package com.jetbrains.php.debug.xdebug.dbgp.messages;

/**
 * The reply to breakpoint_get.
 */
public class BreakpointGetResponse extends DbgpResponse {
}
