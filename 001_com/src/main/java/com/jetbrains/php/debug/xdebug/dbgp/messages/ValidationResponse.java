/*
 * Response type that adds nothing to the base DbgpResponse parsing.
 */
package com.jetbrains.php.debug.xdebug.dbgp.messages;

public class ValidationResponse extends DbgpResponse {
}
