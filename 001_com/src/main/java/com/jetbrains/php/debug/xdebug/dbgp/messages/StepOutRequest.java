/*
 * Builds the step-out command, which has no options; the reply is a StatusResponse.
 */
package com.jetbrains.php.debug.xdebug.dbgp.messages;

public class StepOutRequest extends DbgpRequest<StatusResponse> {
  public StepOutRequest() {
    super(STEP_OUT_REQUEST);
  }
}
