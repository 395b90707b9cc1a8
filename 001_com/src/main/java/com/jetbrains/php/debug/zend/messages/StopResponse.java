package com.jetbrains.php.debug.zend.messages;

/**
 * The answer to a stop command (type 1002).
 */
public class StopResponse extends ZendDebugResponse {
}
