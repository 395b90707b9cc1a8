/*
 * Reads the common response fields, then the single property child through getPropertyChild;
 * EvalResponse reuses this parsing.
 */
package com.jetbrains.php.debug.xdebug.dbgp.messages;

import com.jetbrains.php.debug.xdebug.dbgp.model.DbgpProperty;

import java.io.IOException;

import org.jdom.Element;
import org.jetbrains.annotations.Nullable;

/**
 * A response holding one &lt;property&gt; (property_get, eval).
 */
public class PropertyGetResponse extends DbgpResponse {
  private DbgpProperty myProperty;

  @Override
  public DbgpInputMessage deserialize(Element packet) throws IOException {
    super.deserialize(packet);
    myProperty = getPropertyChild(packet);
    return this;
  }

  @Nullable
  public DbgpProperty getProperty() {
    // Null when the packet had no property element.
    return myProperty;
  }
}
