package com.jetbrains.php.debug.xdebug.dbgp.messages;

import com.jetbrains.php.debug.connection.InputMessage;
import com.jetbrains.php.debug.xdebug.dbgp.DbgpUtil;
import com.jetbrains.php.debug.xdebug.dbgp.model.DbgpProperty;

import java.io.IOException;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A DBGP packet read from the engine; deserialize fills the message from the packet's XML root.
 */
public abstract class DbgpInputMessage implements InputMessage {
  /**
   * Subclasses deserialize their superclass first, then their own parts, and return this.
   */
  public abstract DbgpInputMessage deserialize(Element packet) throws IOException;

  /**
   * The packet's &lt;property&gt; child, or null when it has none.
   */
  @Nullable
  protected static DbgpProperty getPropertyChild(@NotNull Element packet) throws IOException {
    // Only the first property child is read.
    Element property = packet.getChild(DbgpUtil.ELEMENT_PROPERTY, DbgpUtil.DBGP_NAMESPACE);
    return property != null ? new DbgpProperty(property) : null;
  }
}
