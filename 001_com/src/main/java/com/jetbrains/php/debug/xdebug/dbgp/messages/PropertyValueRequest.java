package com.jetbrains.php.debug.xdebug.dbgp.messages;

import org.jetbrains.annotations.NotNull;

/**
 * Asks for a property's whole value, up to maxData bytes, instead of the trimmed one.
 */
public class PropertyValueRequest extends DbgpRequest<PropertyValueResponse> {
  public PropertyValueRequest(@NotNull String fullName, int stackDepth, int contextId, int page, int maxData) {
    super(PROPERTY_VALUE_REQUEST);
    PropertyGetRequest.addPropertyParameters(this, fullName, stackDepth, contextId);
    addParameter(PARAMETER_PAGE, page);
    // Here -m is the byte limit, the same letter that names the method in a call breakpoint.
    addParameter(PARAMETER_M, maxData);
  }
}
