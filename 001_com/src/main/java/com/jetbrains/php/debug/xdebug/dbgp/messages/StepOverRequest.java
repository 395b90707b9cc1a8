/*
 * Builds the step-over command, which has no options; the reply is a StatusResponse.
 */
package com.jetbrains.php.debug.xdebug.dbgp.messages;

public class StepOverRequest extends DbgpRequest<StatusResponse> {
  public StepOverRequest() {
    super(STEP_OVER_REQUEST);
  }
}
