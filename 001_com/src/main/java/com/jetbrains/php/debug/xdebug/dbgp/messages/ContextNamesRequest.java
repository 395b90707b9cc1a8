/*
 * Builds the context_names command, which takes no options.
 */
package com.jetbrains.php.debug.xdebug.dbgp.messages;

public class ContextNamesRequest extends DbgpRequest<ContextNamesResponse> {
  public ContextNamesRequest() {
    super(CONTEXT_NAMES_REQUEST);
  }
}
