package com.jetbrains.php.debug.zend.messages;

/**
 * The answer to setting the debugger's options (type 1004).
 */
public class SetOptionsResponse extends ZendDebugResponse {
}
