package com.jetbrains.php.debug.zend.messages;

/**
 * The answer to StepIntoRequest (type 1011).
 */
public class StepIntoResponse extends ZendDebugResponse {
}
