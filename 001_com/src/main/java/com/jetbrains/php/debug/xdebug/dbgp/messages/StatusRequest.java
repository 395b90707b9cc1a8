/*
 * Builds the status command, which has no options; the reply is a StatusResponse.
 */
package com.jetbrains.php.debug.xdebug.dbgp.messages;

public class StatusRequest extends DbgpRequest<StatusResponse> {
  public StatusRequest() {
    super(STATUS_REQUEST);
  }
}
