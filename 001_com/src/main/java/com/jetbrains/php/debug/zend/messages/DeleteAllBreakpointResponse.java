package com.jetbrains.php.debug.zend.messages;

/**
 * The answer to deleting every breakpoint (type 1023).
 */
public class DeleteAllBreakpointResponse extends ZendDebugResponse {
}
