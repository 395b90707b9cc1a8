package com.jetbrains.php.debug.common;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.xdebugger.breakpoints.XBreakpointProperties;

import org.jetbrains.annotations.NotNull;

/**
 * The method (a class FQN and a method name) or function (an empty class and the function's FQN) a
 * method breakpoint stops in. The state is the properties themselves.
 */
public class PhpMethodBreakpointProperties extends XBreakpointProperties<PhpMethodBreakpointProperties> {
  public String myClassName;
  public String myMethodName;

  public PhpMethodBreakpointProperties() {
    // Empty rather than null, so a fresh instance has an empty class and method.
    this("", "");
  }

  public PhpMethodBreakpointProperties(@NotNull String className, @NotNull String methodName) {
    myClassName = className;
    myMethodName = methodName;
  }

  /**
   * The name the debugger gives the function in its stack: "A\B::run" for a method of \A\B, "foo" for \foo.
   */
  @NotNull
  public String getStackFrameFunctionFqn() {
    // Nulls, which loadState can copy in from the public fields, are treated as empty.
    String method = StringUtil.trimStart(StringUtil.notNullize(myMethodName), "\\");
    String className = StringUtil.trimStart(StringUtil.notNullize(myClassName), "\\");
    // An empty class means a plain function, so no "::" is added.
    return className.isEmpty() ? method : className + "::" + method;
  }

  /**
   * The function a call breakpoint is set on, named as the debugger names it.
   */
  @NotNull
  public String getFunctionFqn() {
    return getStackFrameFunctionFqn();
  }

  @NotNull
  public String getDisplayName() {
    // Unlike the FQN, this keeps the names as entered, leading backslashes included.
    return StringUtil.isEmpty(myClassName) ? StringUtil.notNullize(myMethodName) : myClassName + "::" + myMethodName;
  }

  @Override
  public PhpMethodBreakpointProperties getState() {
    return this;
  }

  @Override
  public void loadState(PhpMethodBreakpointProperties state) {
    myClassName = state.myClassName;
    myMethodName = state.myMethodName;
  }
}
