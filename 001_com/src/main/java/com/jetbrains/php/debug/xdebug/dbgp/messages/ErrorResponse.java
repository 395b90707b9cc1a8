/*
 * Reads a failed command's error element: its numeric code and optional message text. Unlike the
 * base class, isSuccessResponse returns false.
 */
package com.jetbrains.php.debug.xdebug.dbgp.messages;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.util.text.StringUtilRt;
import com.jetbrains.php.debug.xdebug.dbgp.DbgpUtil;

import java.io.IOException;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;

/**
 * A response carrying an &lt;error code=".."&gt;&lt;message&gt;..&lt;/message&gt;&lt;/error&gt; child: the command failed.
 */
public class ErrorResponse extends DbgpResponse {
  private int myErrorCode;
  private String myErrorMessage;

  @Override
  public DbgpInputMessage deserialize(Element packet) throws IOException {
    super.deserialize(packet);
    Element error = packet.getChild(DbgpUtil.ELEMENT_ERROR, DbgpUtil.DBGP_NAMESPACE);
    // Without an error child the code stays 0 and the message stays null, so getErrorMessage
    // yields "error code 0".
    if (error != null) {
      // A code that is missing or not a number becomes 0.
      myErrorCode = StringUtilRt.parseInt(error.getAttributeValue("code"), 0);
      Element message = error.getChild(DbgpUtil.ELEMENT_MESSAGE, DbgpUtil.DBGP_NAMESPACE);
      myErrorMessage = message != null ? message.getText() : null;
    }
    return this;
  }

  public int getErrorCode() {
    return myErrorCode;
  }

  /**
   * The engine's message, or the error code when it sent none.
   */
  @NotNull
  public String getErrorMessage() {
    // Example: code 5 with a missing or empty message gives "error code 5".
    return StringUtil.isNotEmpty(myErrorMessage) ? myErrorMessage : "error code " + myErrorCode;
  }

  @Override
  public boolean isSuccessResponse() {
    return false;
  }

  @Override
  public String toString() {
    return super.toString() + ": " + getErrorMessage();
  }
}
