/*
 * Builds property_get with the property name. Depth, context id and page are added only when each
 * differs from its NO_* marker, so unset values are not sent.
 */
package com.jetbrains.php.debug.xdebug.dbgp.messages;

import org.jetbrains.annotations.NotNull;

/**
 * Asks for a property and one page of its children.
 */
public class PropertyGetRequest extends DbgpRequest<PropertyGetResponse> {
  public PropertyGetRequest(@NotNull String fullName, int stackDepth, int contextId, int page) {
    super(PROPERTY_GET_REQUEST);
    addPropertyParameters(this, fullName, stackDepth, contextId);
    if (page != NO_PAGE) {
      addParameter(PARAMETER_PAGE, page);
    }
  }

  /**
   * Shared with the property_set and property_value requests, so all three send name, depth and
   * context the same way.
   */
  static void addPropertyParameters(@NotNull DbgpRequest<?> request, @NotNull String fullName, int stackDepth, int contextId) {
    request.addParameter(PARAMETER_NAME, fullName);
    if (stackDepth != NO_STACK_DEPTH) {
      request.addParameter(PARAMETER_DEPTH, stackDepth);
    }
    if (contextId != NO_CONTEXT_ID) {
      request.addParameter(PARAMETER_CONTEXT_ID, contextId);
    }
  }
}
