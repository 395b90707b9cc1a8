/*
 * Reads the working directory string from the answer. Before it is read the field holds "", so
 * toString never prints null.
 */
package com.jetbrains.php.debug.zend.messages;

import com.jetbrains.php.debug.zend.ZendDebugUtil;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * The answer to asking for the script's working directory (type 1036).
 */
public class GetCWDResponse extends ZendDebugResponse {
  private String myCurrentWorkingDirectory = "";

  @Override
  protected void deserializeParameters(DataInputStream in) throws IOException {
    myCurrentWorkingDirectory = ZendDebugUtil.readString(in);
  }

  @Override
  public String toString() {
    return super.toString() + " " + myCurrentWorkingDirectory;
  }
}
