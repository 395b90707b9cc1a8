/*
 * Reads the debugger's reply to a variable query. ZendDebugResponse.deserialize reads the id and
 * status first, then deserializeParameters fills the one string field.
 */
package com.jetbrains.php.debug.zend.messages;

import com.jetbrains.php.debug.zend.ZendDebugUtil;

import java.io.DataInputStream;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * The answer to GetVarRequest (type 1032): the value in PHP's serialized form.
 */
public class GetVarResponse extends ZendDebugResponse {
  /**
   * Starts empty so the getter has a value before a reply is read.
   */
  private String myVariableContent = "";

  @Override
  protected void deserializeParameters(DataInputStream in) throws IOException {
    myVariableContent = ZendDebugUtil.readString(in);
  }

  @NotNull
  public String getVariableContent() {
    return myVariableContent;
  }
}
