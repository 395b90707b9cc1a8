package com.jetbrains.php.debug.common;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.xdebugger.breakpoints.XBreakpoint;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Exception breakpoints, sent by the exception class they stop on ("*" stops on any).
 */
public class PhpExceptionBreakpointHandler<P extends PhpDebugProcess> extends PhpBreakpointHandler<P, XBreakpoint<PhpExceptionBreakpointProperties>> {
  private static final String ANY_EXCEPTION = "*";

  public PhpExceptionBreakpointHandler(@NotNull P process) {
    super(process, PhpExceptionBreakpointType.class);
  }

  @Override
  protected void doRegister(@NotNull XBreakpoint<PhpExceptionBreakpointProperties> breakpoint,
                            @NotNull PhpDebugProcess.RegisterBreakpointCallback callback) {
    String exceptionName = breakpoint.getProperties().getExceptionName();
    // A breakpoint with no exception class is never sent to the engine, and its callback is not
    // called.
    if (StringUtil.isNotEmpty(exceptionName)) {
      myProcess.registerExceptionBreakpoint(exceptionName, callback);
    }
  }

  /**
   * The enabled breakpoint for the exception class the engine stopped on (its name compared without
   * the leading backslash and ignoring case), or one for any exception.
   */
  @Nullable
  public XBreakpoint<PhpExceptionBreakpointProperties> findBreakpoint(@NotNull String exception) {
    // The engine may report "\Foo\Bar" or "Foo\Bar"; trimming the backslash on both sides lets
    // either form match a breakpoint written the other way.
    String name = StringUtil.trimStart(exception, "\\");
    for (XBreakpoint<PhpExceptionBreakpointProperties> breakpoint : getBreakpoints()) {
      String exceptionName = StringUtil.notNullize(breakpoint.getProperties().getExceptionName());
      // Breakpoints are checked in order, so the first enabled one that matches wins, whether it
      // is "*" or the exact class.
      if (breakpoint.isEnabled() &&
          (ANY_EXCEPTION.equals(exceptionName) || StringUtil.trimStart(exceptionName, "\\").equalsIgnoreCase(name))) {
        return breakpoint;
      }
    }
    return null;
  }
}
