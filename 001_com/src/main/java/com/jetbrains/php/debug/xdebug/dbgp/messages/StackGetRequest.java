package com.jetbrains.php.debug.xdebug.dbgp.messages;

/**
 * Asks for the whole call stack.
 */
public class StackGetRequest extends DbgpRequest<StackGetResponse> {
  /**
   * Sends no -d, so the reply holds every frame rather than one level.
   */
  public StackGetRequest() {
    super(GET_STACK_REQUEST);
  }
}
