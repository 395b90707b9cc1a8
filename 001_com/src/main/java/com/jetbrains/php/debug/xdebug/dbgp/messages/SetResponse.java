package com.jetbrains.php.debug.xdebug.dbgp.messages;

import com.jetbrains.php.debug.xdebug.dbgp.DbgpUtil;

import java.io.IOException;

import org.jdom.Element;

/**
 * The reply to feature_set, property_set, stdout and stderr: success="1" when it was done.
 */
public class SetResponse extends DbgpResponse {
  /**
   * The proxy and cloud replies reuse this flag as their whole result.
   */
  private boolean mySuccess;

  @Override
  public DbgpInputMessage deserialize(Element packet) throws IOException {
    super.deserialize(packet);
    mySuccess = DbgpUtil.toBoolean(packet.getAttributeValue(DbgpUtil.ATTR_SUCCESS));
    return this;
  }

  public boolean isSuccess() {
    return mySuccess;
  }
}
