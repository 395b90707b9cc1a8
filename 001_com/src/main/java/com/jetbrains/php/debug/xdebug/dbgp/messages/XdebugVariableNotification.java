/*
 * Parses a "user" notification that carries a variable and its source location. It prints them as
 * a "path:line:" header followed by the variable's var_dump-style rendering.
 */
package com.jetbrains.php.debug.xdebug.dbgp.messages;

import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.util.text.StringUtilRt;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.util.io.URLUtil;
import com.jetbrains.php.debug.xdebug.dbgp.DbgpUtil;
import com.jetbrains.php.debug.xdebug.dbgp.model.DbgpProperty;

import java.io.IOException;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;

/**
 * This class represent PHP XVar notification element of Xdebug output protocol.
 */
public class XdebugVariableNotification extends DbgpInputMessage {
  private int myLineNumber;
  private DbgpProperty myProperty;
  private String myFilePath;

  @Override
  public DbgpInputMessage deserialize(final Element packet) throws IOException {
    final String name = packet.getAttributeValue("name");
    if (!StringUtil.equals(name, "user")) {
      throw new IOException("Invalid type of notification");
    }
    Element locationTag = DbgpUtil.getXdebugTag(packet, "location");
    myProperty = getPropertyChild(packet);
    if (locationTag != null) {
      String filePath = locationTag.getAttributeValue("filename");
      myLineNumber = StringUtilRt.parseInt(locationTag.getAttributeValue("lineno"), 0);
      // The filename is URL-decoded and its scheme dropped; a missing or empty filename becomes
      // "<undefined>".
      String urlFilePath = StringUtil.isNotEmpty(filePath) ? VirtualFileManager.extractPath(URLUtil.decode(filePath)) : "<undefined>";
      myFilePath = SystemInfo.isWindows ? StringUtil.trimStart(urlFilePath,"/") : urlFilePath;
    }
    return this;
  }

  @NotNull
  public String getPresentableMessage(@NotNull String encoding) {
    // The line is printed one-based, as sent.
    return myFilePath + ":" + myLineNumber + ":\n" + myProperty.getPresentationAsInVarDump(encoding) + "\n";
  }
}
