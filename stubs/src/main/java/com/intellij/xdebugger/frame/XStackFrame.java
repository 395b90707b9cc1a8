// Stand-in for the platform's XStackFrame: a frame of the call stack, with its position, variables and evaluator.
package com.intellij.xdebugger.frame;

import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.evaluation.XDebuggerEvaluator;

import org.jetbrains.annotations.Nullable;

public abstract class XStackFrame extends XValueContainer {
  @Nullable
  public XDebuggerEvaluator getEvaluator() {
    return null;
  }

  @Nullable
  public XSourcePosition getSourcePosition() {
    return null;
  }
}
