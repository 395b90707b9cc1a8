package com.jetbrains.php.debug.zend.messages;

import com.jetbrains.php.debug.zend.ZendDebugUtil;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * The answer to asking for a variable of a deeper stack frame (type 1035): the value in PHP's serialized form.
 */
public class GetStackVarResponse extends ZendDebugResponse {
  /**
   * Empty until read. There is no getter, so the value shows only in toString.
   */
  private String myVariableContent = "";

  @Override
  protected void deserializeParameters(DataInputStream in) throws IOException {
    myVariableContent = ZendDebugUtil.readString(in);
  }

  @Override
  public String toString() {
    return super.toString() + " " + myVariableContent;
  }
}
