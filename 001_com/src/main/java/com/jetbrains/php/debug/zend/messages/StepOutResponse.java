package com.jetbrains.php.debug.zend.messages;

/**
 * The answer to StepOutRequest (type 1013).
 */
public class StepOutResponse extends ZendDebugResponse {
}
