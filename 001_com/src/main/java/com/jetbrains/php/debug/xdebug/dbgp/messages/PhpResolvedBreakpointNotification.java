/*
 * Parses a breakpoint_resolved notification from its breakpoint child: id, type, state and whether
 * it is resolved. A position is built only for line breakpoints that have a filename. It turns the
 * engine's 1-based line into a 0-based one and URL-decodes the name. Other types leave the
 * position null and the presentation empty.
 */
package com.jetbrains.php.debug.xdebug.dbgp.messages;

import com.intellij.openapi.util.text.StringUtilRt;
import com.intellij.util.io.URLUtil;
import com.jetbrains.php.debug.xdebug.dbgp.DbgpUtil;

import java.io.IOException;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A &lt;notify name="breakpoint_resolved"&gt; packet: the engine resolved a breakpoint, maybe to another
 * line than the one asked for.
 */
public class PhpResolvedBreakpointNotification extends DbgpInputMessage {
  private String myBreakpointId;
  private String myType;
  private String myState;
  private boolean myResolved;
  private DbgpBreakpointPosition myPosition;

  @Override
  public DbgpInputMessage deserialize(Element packet) throws IOException {
    Element breakpoint = packet.getChild(DbgpUtil.ELEMENT_BREAKPOINT, DbgpUtil.DBGP_NAMESPACE);
    // A notification without a breakpoint element is rejected with an IOException, so no message
    // is left with all fields null.
    if (breakpoint == null) {
      throw new IOException("Deserialization exception: breakpoint_resolved without a breakpoint");
    }
    myBreakpointId = breakpoint.getAttributeValue(DbgpUtil.ATTR_ID);
    myType = breakpoint.getAttributeValue(DbgpUtil.ATTR_TYPE);
    myState = breakpoint.getAttributeValue(DbgpUtil.ATTR_STATE);
    // Resolved is true only when the attribute's value equals the ATTR_RESOLVED constant; a
    // missing attribute gives false.
    myResolved = DbgpUtil.ATTR_RESOLVED.equals(breakpoint.getAttributeValue(DbgpUtil.ATTR_RESOLVED));
    String fileName = breakpoint.getAttributeValue(DbgpUtil.ATTR_FILENAME);
    if ("line".equals(myType) && fileName != null) {
      int line = StringUtilRt.parseInt(breakpoint.getAttributeValue(DbgpUtil.ATTR_LINENO), 0) - 1;
      myPosition = new DbgpBreakpointPosition.DbgpLineBreakpointPosition(URLUtil.decode(fileName), line);
    }
    return this;
  }

  public String getBreakpointId() {
    return myBreakpointId;
  }

  public String getType() {
    return myType;
  }

  public String getState() {
    return myState;
  }

  public boolean isResolved() {
    return myResolved;
  }

  @Nullable
  public DbgpBreakpointPosition getPosition() {
    return myPosition;
  }

  @NotNull
  public String getPresentation() {
    return myPosition != null ? myPosition.toString() : "";
  }
}
