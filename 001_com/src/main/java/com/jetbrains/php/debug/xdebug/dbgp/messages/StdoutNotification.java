/*
 * Keeps a stream packet's text and encoding attribute. getData decodes base64 text in the charset
 * the caller names, and otherwise returns the text as sent.
 */
package com.jetbrains.php.debug.xdebug.dbgp.messages;

import com.jetbrains.php.debug.xdebug.dbgp.DbgpUtil;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Base64;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;

/**
 * A &lt;stream type="stdout"&gt; packet: output of the script, copied to the IDE.
 */
public class StdoutNotification extends DbgpInputMessage {
  private String myData;
  private String myEncoding;

  @Override
  public DbgpInputMessage deserialize(Element packet) throws IOException {
    myEncoding = packet.getAttributeValue(DbgpUtil.ATTR_ENCODING);
    myData = packet.getText();
    return this;
  }

  @NotNull
  public String getData(@NotNull String encoding) {
    if (DbgpUtil.BASE64.equals(myEncoding)) {
      // Charset.forName throws an unchecked exception for an unknown charset name, whereas
      // PropertyValueResponse throws a checked one.
      return new String(Base64.getMimeDecoder().decode(myData), Charset.forName(encoding));
    }
    return myData;
  }
}
