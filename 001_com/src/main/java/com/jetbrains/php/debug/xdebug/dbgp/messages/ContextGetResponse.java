/*
 * Collects the property children of a context_get reply in document order, after the common
 * response fields are read, into a list that callers read after deserialize.
 */
package com.jetbrains.php.debug.xdebug.dbgp.messages;

import com.jetbrains.php.debug.xdebug.dbgp.DbgpUtil;
import com.jetbrains.php.debug.xdebug.dbgp.model.DbgpProperty;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;

/**
 * The reply to context_get: the context's variables.
 */
public class ContextGetResponse extends DbgpResponse {
  private final List<DbgpProperty> myProperties = new ArrayList<>();

  @Override
  public DbgpInputMessage deserialize(Element packet) throws IOException {
    super.deserialize(packet);
    // Only property elements in the DBGP namespace are taken; an empty context gives an empty
    // list, never null.
    for (Element property : packet.getChildren(DbgpUtil.ELEMENT_PROPERTY, DbgpUtil.DBGP_NAMESPACE)) {
      myProperties.add(new DbgpProperty(property));
    }
    return this;
  }

  @NotNull
  public List<DbgpProperty> getProperties() {
    return myProperties;
  }
}
