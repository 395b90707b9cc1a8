package com.jetbrains.php.debug.xdebug.dbgp.messages;

/**
 * Asks for the variables of one context (locals, superglobals, constants) at a stack depth.
 */
public class ContextGetRequest extends DbgpRequest<ContextGetResponse> {
  public ContextGetRequest(int stackDepth, int contextId) {
    super(CONTEXT_GET_REQUEST);
    addParameter(PARAMETER_DEPTH, stackDepth);
    // contextId is one of the ids that context_names returned.
    addParameter(PARAMETER_CONTEXT_ID, contextId);
  }
}
