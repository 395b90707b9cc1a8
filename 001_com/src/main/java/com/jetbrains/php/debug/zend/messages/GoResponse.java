package com.jetbrains.php.debug.zend.messages;

/**
 * The answer to GoRequest (type 1014).
 */
public class GoResponse extends ZendDebugResponse {
}
