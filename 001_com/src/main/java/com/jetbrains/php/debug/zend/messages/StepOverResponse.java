package com.jetbrains.php.debug.zend.messages;

/**
 * The answer to StepOverRequest (type 1012).
 */
public class StepOverResponse extends ZendDebugResponse {
}
