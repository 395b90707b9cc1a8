package com.jetbrains.php.debug.common;

import com.intellij.xdebugger.breakpoints.XBreakpointProperties;

import org.jetbrains.annotations.Nullable;

/**
 * The exception class an exception breakpoint stops on ("*" for any). The state is the properties
 * themselves.
 */
public class PhpExceptionBreakpointProperties extends XBreakpointProperties<PhpExceptionBreakpointProperties> {
  public String myExceptionName;

  public PhpExceptionBreakpointProperties() {
  }

  /**
   * A null name leaves no exception class, which the handler then never registers.
   */
  public PhpExceptionBreakpointProperties(@Nullable String exceptionName) {
    myExceptionName = exceptionName;
  }

  @Nullable
  public String getExceptionName() {
    return myExceptionName;
  }

  /**
   * Returning this makes the stored state the live object; loadState copies its one field back.
   */
  @Override
  public PhpExceptionBreakpointProperties getState() {
    return this;
  }

  @Override
  public void loadState(PhpExceptionBreakpointProperties state) {
    myExceptionName = state.myExceptionName;
  }
}
