// Stand-in for the platform's XBreakpointBase: a breakpoint the breakpoint manager holds (its type, properties, enabled state,
// condition and log expression).
package com.intellij.xdebugger.impl.breakpoints;

import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.xdebugger.XExpression;
import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.breakpoints.XBreakpoint;
import com.intellij.xdebugger.breakpoints.XBreakpointProperties;
import com.intellij.xdebugger.breakpoints.XBreakpointType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class XBreakpointBase<Self extends XBreakpoint<P>, P extends XBreakpointProperties, T extends XBreakpointType<Self, P>>
  extends UserDataHolderBase implements XBreakpoint<P> {
  private final T myType;
  private final P myProperties;
  private boolean myEnabled = true;
  private XExpression myCondition;
  private XExpression myLogExpression;

  public XBreakpointBase(@NotNull T type, @Nullable P properties) {
    myType = type;
    myProperties = properties;
  }

  @Override
  public boolean isEnabled() {
    return myEnabled;
  }

  /**
   * The setters here only store the value, but the platform's setters also notify the breakpoint
   * manager's listeners of the change.
   */
  @Override
  public void setEnabled(boolean enabled) {
    myEnabled = enabled;
  }

  @Override
  public @NotNull T getType() {
    return myType;
  }

  @Override
  public P getProperties() {
    return myProperties;
  }

  @Override
  public @Nullable XSourcePosition getSourcePosition() {
    return null;
  }

  @Override
  public @Nullable XExpression getConditionExpression() {
    return myCondition;
  }

  public void setConditionExpression(@Nullable XExpression condition) {
    myCondition = condition;
  }

  @Override
  public @Nullable XExpression getLogExpressionObject() {
    return myLogExpression;
  }

  public void setLogExpressionObject(@Nullable XExpression expression) {
    myLogExpression = expression;
  }
}
