package com.jetbrains.php.debug.zend.messages;

/**
 * The answer to DeleteBreakpointRequest (type 1022).
 */
public class DeleteBreakpointResponse extends ZendDebugResponse {
}
