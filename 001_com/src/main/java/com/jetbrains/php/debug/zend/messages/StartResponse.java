package com.jetbrains.php.debug.zend.messages;

/**
 * The answer to StartRequest (type 1001): the script was started.
 */
public class StartResponse extends ZendDebugResponse {
}
