/*
 * Sends a line breakpoint: after the base kind and lifetime it writes the file name as a string
 * and the line as a four-byte int. The two-argument constructor picks the permanent lifetime.
 */
package com.jetbrains.php.debug.zend.messages;

import com.jetbrains.php.debug.zend.ZendDebugUtil;

import java.io.DataOutputStream;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * A breakpoint on a line (one-based) of a file of the debugger's machine.
 */
public class AddLineBreakpointRequest extends AddBreakpointRequest {
  private final String myFileName;
  private final int myLineNumber;

  public AddLineBreakpointRequest(@NotNull String fileName, int lineNumber, short lifetime) {
    super(LINE_BREAKPOINT, lifetime);
    myFileName = fileName;
    myLineNumber = lineNumber;
  }

  public AddLineBreakpointRequest(@NotNull String fileName, int lineNumber) {
    this(fileName, lineNumber, LIFETIME_PERMANENT);
  }

  @Override
  protected void serializeParameters(DataOutputStream out) throws IOException {
    // The base fields come first, then the file and the line in this order; swapping the two would
    // shift every later field.
    super.serializeParameters(out);
    ZendDebugUtil.writeString(out, myFileName);
    out.writeInt(myLineNumber);
  }

  @Override
  public String toString() {
    return super.toString() + " " + myFileName + ":" + myLineNumber;
  }
}
