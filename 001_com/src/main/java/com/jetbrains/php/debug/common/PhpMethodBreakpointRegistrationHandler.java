package com.jetbrains.php.debug.common;

import com.intellij.xdebugger.breakpoints.XBreakpoint;
import com.intellij.xdebugger.breakpoints.XBreakpointType;

import org.jetbrains.annotations.NotNull;

/**
 * Method breakpoints (set from the breakpoints dialog or on a function's declaration line): each is
 * sent as a call breakpoint and handed to the validator, which matches the engine's stops to it.
 */
public class PhpMethodBreakpointRegistrationHandler<P extends PhpDebugProcess, B extends XBreakpoint<PhpMethodBreakpointProperties>>
  extends PhpBreakpointHandler<P, B> {
  private final PhpMethodBreakpointValidator myValidator;

  public PhpMethodBreakpointRegistrationHandler(@NotNull P process,
                                                @NotNull PhpMethodBreakpointValidator validator,
                                                @NotNull Class<? extends XBreakpointType<B, ?>> breakpointTypeClass) {
    super(process, breakpointTypeClass);
    myValidator = validator;
  }

  @Override
  public void registerBreakpoint(@NotNull B breakpoint) {
    // Every breakpoint is added to the validator before the parent's registration runs. The cast
    // holds because B is bounded by XBreakpoint<PhpMethodBreakpointProperties>.
    myValidator.addBreakpoint((XBreakpoint<PhpMethodBreakpointProperties>)breakpoint);
    super.registerBreakpoint(breakpoint);
  }

  @Override
  protected void doRegister(@NotNull B breakpoint, @NotNull PhpDebugProcess.RegisterBreakpointCallback callback) {
    // The properties are sent as they are; the engine's call breakpoint is named by class and
    // method, or by function.
    myProcess.registerMethodBreakpoint(breakpoint.getProperties(), callback);
  }
}
