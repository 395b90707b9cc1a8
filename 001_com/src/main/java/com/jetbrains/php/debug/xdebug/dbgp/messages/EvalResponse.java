package com.jetbrains.php.debug.xdebug.dbgp.messages;

/**
 * The reply to eval: the property holding the expression's value.
 */
public class EvalResponse extends PropertyGetResponse {
}
