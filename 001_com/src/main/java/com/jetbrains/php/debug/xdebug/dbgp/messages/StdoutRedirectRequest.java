package com.jetbrains.php.debug.xdebug.dbgp.messages;

/**
 * Asks the engine to copy the script's output to the IDE as stream packets ("-c 1": copy).
 */
public class StdoutRedirectRequest extends DbgpRequest<SetResponse> {
  /**
   * The reply is a SetResponse, whose success tells whether output will be copied.
   */
  public StdoutRedirectRequest() {
    super(STDOUT_REQUEST);
    addParameter(PARAMETER_REDIRECT_TO, 1);
  }
}
