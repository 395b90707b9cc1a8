/*
 * Builds the step-into command, which has no options; the reply is a StatusResponse.
 */
package com.jetbrains.php.debug.xdebug.dbgp.messages;

public class StepIntoRequest extends DbgpRequest<StatusResponse> {
  public StepIntoRequest() {
    super(STEP_INTO_REQUEST);
  }
}
