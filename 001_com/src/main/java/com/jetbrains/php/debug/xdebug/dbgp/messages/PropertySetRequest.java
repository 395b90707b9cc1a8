package com.jetbrains.php.debug.xdebug.dbgp.messages;

import java.nio.charset.Charset;

import org.jetbrains.annotations.NotNull;

/**
 * Sets a property to the value of a PHP expression, which travels base64-encoded; "-l" gives its
 * length in bytes.
 */
public class PropertySetRequest extends DbgpRequest<SetResponse> {
  public PropertySetRequest(@NotNull String fullName, int contextId, int stackDepth, @NotNull String expression, @NotNull String encoding) {
    super(PROPERTY_SET_REQUEST);
    PropertyGetRequest.addPropertyParameters(this, fullName, stackDepth, contextId);
    // -l counts encoded bytes, not chars: in UTF-8, "é" is 1 char but 2 bytes. An unknown encoding
    // name throws here.
    addParameter(PARAMETER_LENGTH, expression.getBytes(Charset.forName(encoding)).length);
    setData(expression, encoding);
  }
}
