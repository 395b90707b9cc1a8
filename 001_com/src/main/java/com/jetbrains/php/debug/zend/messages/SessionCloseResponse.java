package com.jetbrains.php.debug.zend.messages;

/**
 * The answer to closing the session (type 1003).
 */
public class SessionCloseResponse extends ZendDebugResponse {
}
