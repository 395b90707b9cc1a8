package com.jetbrains.php.debug.zend.messages;

/**
 * The answer to assigning a variable (type 1033).
 */
public class AssignVarResponse extends ZendDebugResponse {
}
