/*
 * Parses an "error" notification into error type, file URL, line and text, and renders them as a
 * one-line PHP-style message. deserialize must run before any getter, since every field is filled
 * only there, and only when a message child is present.
 */
package com.jetbrains.php.debug.xdebug.dbgp.messages;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.util.text.StringUtilRt;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.util.io.URLUtil;
import com.jetbrains.php.debug.xdebug.dbgp.DbgpUtil;

import java.io.IOException;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;

/**
 * This class represent PHP errors notification element of Xdebug output protocol.
 */
public class PhpErrorNotification extends DbgpInputMessage {
  private String myErrorType;
  private String myUrl;
  private int myLineNumber;
  private String myText;

  @Override
  public DbgpInputMessage deserialize(Element packet) throws IOException {
    String name = packet.getAttributeValue("name");
    // Any other notification name is rejected with IOException instead of being partly parsed.
    if (!StringUtil.equals(name, "error")) {
      throw new IOException("Invalid type of notification");
    }

    Element messageTag = DbgpUtil.getXdebugTag(packet, "message");
    if (messageTag != null) {
      String filePath = messageTag.getAttributeValue("filename");
      // A missing or empty filename becomes "<undefined>"; otherwise the value is URL-decoded.
      myUrl = StringUtil.isNotEmpty(filePath) ? URLUtil.decode(filePath) : "<undefined>";

      // Unlike stack and status parsing, the line is kept as sent, with 0 for a missing or
      // unparsable value.
      myLineNumber = StringUtilRt.parseInt(messageTag.getAttributeValue("lineno"), 0);
      myErrorType = StringUtil.notNullize(messageTag.getAttributeValue("type"));
      myText = StringUtil.notNullize(messageTag.getText());
    }

    return this;
  }

  public String getErrorType() {
    return myErrorType;
  }

  public String getUrl() {
    return myUrl;
  }

  public int getLineNumber() {
    return myLineNumber;
  }

  public String getText() {
    return myText;
  }

  @NotNull
  public String getPresentableMessage() {
    StringBuilder out = new StringBuilder("PHP ");
    out.append(getErrorType()).append(": ").append(getText());
    String url = getUrl();
    if (StringUtil.isNotEmpty(url)) {
      out.append(" in ").append((VirtualFileManager.extractPath(url)));
    }
    out.append(" on line ").append(getLineNumber()).append("\n");

    return out.toString();
  }
}
