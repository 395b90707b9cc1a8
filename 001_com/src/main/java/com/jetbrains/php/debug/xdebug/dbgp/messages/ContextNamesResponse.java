/*
 * Maps each context element's numeric id to its name after the common response fields are read.
 * The LinkedHashMap keeps the order of the packet.
 */
package com.jetbrains.php.debug.xdebug.dbgp.messages;

import com.intellij.openapi.util.text.StringUtilRt;
import com.jetbrains.php.debug.xdebug.dbgp.DbgpUtil;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;

/**
 * The reply to context_names: each context's id and name, in the engine's order.
 */
public class ContextNamesResponse extends DbgpResponse {
  private final Map<Integer, String> myContexts = new LinkedHashMap<>();

  @Override
  public DbgpInputMessage deserialize(Element packet) throws IOException {
    super.deserialize(packet);
    for (Element context : packet.getChildren(DbgpUtil.ELEMENT_CONTEXT, DbgpUtil.DBGP_NAMESPACE)) {
      // An id that is missing or not a number becomes 0, so such contexts share key 0 and the
      // later one replaces the earlier.
      myContexts.put(StringUtilRt.parseInt(context.getAttributeValue(DbgpUtil.ATTR_ID), 0), context.getAttributeValue(DbgpUtil.ATTR_NAME));
    }
    return this;
  }

  @NotNull
  public Map<Integer, String> getContexts() {
    return myContexts;
  }
}
