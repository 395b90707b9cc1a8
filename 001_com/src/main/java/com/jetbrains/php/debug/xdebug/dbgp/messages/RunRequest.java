/*
 * Builds the run command, which has no options; the reply is a StatusResponse.
 */
package com.jetbrains.php.debug.xdebug.dbgp.messages;

public class RunRequest extends DbgpRequest<StatusResponse> {
  public RunRequest() {
    super(RUN_REQUEST);
  }
}
