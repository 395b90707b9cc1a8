/*
 * Parses a status-style reply into status and reason and, when a message child is present, the
 * stop location and any exception that caused the break. Status and reason are required; the other
 * fields stay null or 0 when they are absent.
 */
package com.jetbrains.php.debug.xdebug.dbgp.messages;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.util.text.StringUtilRt;
import com.intellij.util.io.URLUtil;
import com.jetbrains.php.debug.xdebug.dbgp.DbgpUtil;

import java.io.IOException;
import java.util.List;

import org.jdom.Content;
import org.jdom.Element;

public class StatusResponse extends DbgpResponse {
  private DbgpStatus myStatus;
  private DbgpReason myReason;
  private String myUrl;
  private DbgpExceptionBreak myException;
  private int myLineNumber;

  public StatusResponse() {

  }

  @Override
  public DbgpInputMessage deserialize(Element packet) throws IOException {
    super.deserialize(packet);
    String status = packet.getAttributeValue("status");
    String reason = packet.getAttributeValue("reason");
    // Both attributes must be present before either is converted, so a reply missing one of them
    // fails as a whole.
    if (reason == null || status == null) {
      throw new IOException("Deserialization exception: Status response: status or reason is null");
    }

    myReason = DbgpReason.deserialize(reason);
    myStatus = DbgpStatus.deserialize(status);
    Element messageTag = DbgpUtil.getXdebugTag(packet, "message");
    if (messageTag != null) {
      myUrl = URLUtil.decode(messageTag.getAttributeValue("filename"));
      final String line = messageTag.getAttributeValue("lineno");
      // Stored zero-based: lineno 12 becomes 11, and a missing or unparsable value gives -1.
      myLineNumber = StringUtilRt.parseInt(line, 0) - 1;

      final String exceptionName = messageTag.getAttributeValue("exception");
      // Only a non-empty exception attribute creates an exception break. Its message comes from
      // the first content node of the whole packet, not of the message child, and is empty when
      // the packet has no content.
      if (StringUtil.isNotEmpty(exceptionName)) {
        final List<Content> content = packet.getContent();
        final String value = !content.isEmpty() ? content.get(0).getValue() : StringUtil.EMPTY;
        String code = messageTag.getAttributeValue("code");
        myException = new DbgpExceptionBreak(exceptionName, value, code);
      }
    }

    return this;
  }

  public DbgpReason getReason() {
    return myReason;
  }

  public DbgpStatus getStatus() {
    return myStatus;
  }

  public String getUrl() {
    return myUrl;
  }

  public int getLineNumber() {
    return myLineNumber;
  }

  public DbgpExceptionBreak getException() {
    return myException;
  }

  @Override
  public String toString() {
    final StringBuilder out = new StringBuilder("status=" + myStatus + ", reason=" + myReason);
    if (StringUtil.isNotEmpty(myUrl)) {
      out.append(", filename='").append(myUrl).append('\'');
      // Because the line is zero-based, a stop on the first line (stored as 0) leaves lineno out
      // of the text.
      if (myLineNumber > 0) out.append(", lineno='").append(myLineNumber).append('\'');
    }
    return out.toString();
  }
}
