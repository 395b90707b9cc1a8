/*
 * Builds the stop command, which has no options; the reply is a StatusResponse.
 */
package com.jetbrains.php.debug.xdebug.dbgp.messages;

public class StopRequest extends DbgpRequest<StatusResponse> {
  public StopRequest() {
    super(STOP_REQUEST);
  }
}
