/*
 * Sends a conditional breakpoint: the base class writes the kind and lifetime, and this class adds
 * the PHP condition as a string after them.
 */
package com.jetbrains.php.debug.zend.messages;

import com.jetbrains.php.debug.zend.ZendDebugUtil;

import java.io.DataOutputStream;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * A breakpoint that stops the script wherever its PHP condition holds.
 */
public class AddConditionalBreakpointRequest extends AddBreakpointRequest {
  private final String myCondition;

  public AddConditionalBreakpointRequest(short lifetime, @NotNull String condition) {
    super(CONDITIONAL_BREAKPOINT, lifetime);
    myCondition = condition;
  }

  @Override
  protected void serializeParameters(DataOutputStream out) throws IOException {
    // The base fields must go first, because the kind and lifetime come before the kind's own
    // fields in the message.
    super.serializeParameters(out);
    ZendDebugUtil.writeString(out, myCondition);
  }

  @Override
  public String toString() {
    return super.toString() + " " + myCondition;
  }
}
