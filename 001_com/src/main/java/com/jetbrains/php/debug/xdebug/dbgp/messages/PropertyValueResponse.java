/*
 * Keeps the raw text and the encoding attribute when deserializing, and decodes only when getValue
 * is called with a charset name.
 */
package com.jetbrains.php.debug.xdebug.dbgp.messages;

import com.jetbrains.php.debug.xdebug.dbgp.DbgpUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Base64;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;

/**
 * The reply to property_value: the value as the response's text, base64-encoded when the encoding
 * attribute says so.
 */
public class PropertyValueResponse extends DbgpResponse {
  private String myValue;
  private String myEncoding;

  @Override
  public DbgpInputMessage deserialize(Element packet) throws IOException {
    super.deserialize(packet);
    myEncoding = packet.getAttributeValue(DbgpUtil.ATTR_ENCODING);
    myValue = packet.getText();
    return this;
  }

  @NotNull
  public String getValue(@NotNull String encoding) throws UnsupportedEncodingException {
    if (DbgpUtil.BASE64.equals(myEncoding)) {
      // The MIME decoder accepts line breaks inside the base64 text, and an unknown charset name
      // throws UnsupportedEncodingException. With any other encoding attribute the text is
      // returned as sent.
      return new String(Base64.getMimeDecoder().decode(myValue), encoding);
    }
    return myValue;
  }
}
