/*
 * Turns a stack_get reply into a list of frames, one for each stack child in the DBGP namespace,
 * after the base response parsing has run.
 */
package com.jetbrains.php.debug.xdebug.dbgp.messages;

import com.intellij.openapi.util.text.StringUtilRt;
import com.intellij.util.io.URLUtil;
import com.jetbrains.php.debug.xdebug.dbgp.DbgpUtil;
import com.jetbrains.php.debug.xdebug.dbgp.model.DbgpStackFrame;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

public class StackGetResponse extends DbgpResponse {
  private final List<DbgpStackFrame> myStackFrames = new ArrayList<>();

  public StackGetResponse() {

  }

  @Override
  public DbgpInputMessage deserialize(Element packet) throws IOException {
    super.deserialize(packet);
    final List stackTags = packet.getChildren("stack",DbgpUtil.DBGP_NAMESPACE);
    for (Object object : stackTags) {
      Element e = (Element)object;
      int frameLevel = StringUtilRt.parseInt(e.getAttributeValue("level"), 0);
      String filePath = e.getAttributeValue("filename");
      // Frames without a filename are skipped entirely, so the levels in the list can have gaps.
      if (filePath == null) {
        continue;
      }
      String remoteUrl = URLUtil.decode(filePath);
      // Converts the one-based line to zero-based: lineno 12 becomes 11, and a missing lineno
      // becomes -1.
      int frameLineNumber = StringUtilRt.parseInt(e.getAttributeValue("lineno"), 0) - 1;
      String frameWhere = e.getAttributeValue("where");

      myStackFrames.add(new DbgpStackFrame(frameLevel, remoteUrl, frameLineNumber, frameWhere));
    }
    return this;
  }

  /**
   * Returns the live list; each further deserialize call appends to it.
   */
  public List<DbgpStackFrame> getStackFrames() {
    return myStackFrames;
  }
}
