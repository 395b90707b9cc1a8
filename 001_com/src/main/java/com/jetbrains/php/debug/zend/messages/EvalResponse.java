package com.jetbrains.php.debug.zend.messages;

import com.jetbrains.php.debug.zend.ZendDebugUtil;

import java.io.DataInputStream;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * The answer to EvalRequest (type 1031): the result converted to a string.
 */
public class EvalResponse extends ZendDebugResponse {
  /**
   * Empty until deserialized, so getResult has a value even before the answer is read.
   */
  private String myResult = "";

  @Override
  protected void deserializeParameters(DataInputStream in) throws IOException {
    myResult = ZendDebugUtil.readString(in);
  }

  @NotNull
  public String getResult() {
    return myResult;
  }
}
