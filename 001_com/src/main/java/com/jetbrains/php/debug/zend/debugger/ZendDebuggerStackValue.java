package com.jetbrains.php.debug.zend.debugger;

import com.intellij.xdebugger.frame.XCompositeNode;
import com.jetbrains.php.debug.common.PhpDebugProcess;
import com.jetbrains.php.debug.zend.connection.ZendDebuggerConnection;
import com.jetbrains.php.debug.zend.debugger.valueModel.ZendDebuggerExpression;

import org.jetbrains.annotations.NotNull;

/**
 * A value of a frame below the top one (an argument the call stack carried). Expressions are evaluated in
 * the top frame only, so such a value shows just the children sent with it.
 */
public class ZendDebuggerStackValue extends ZendDebuggerValue {
  /**
   * Handed on to every child, so a whole subtree keeps the depth of the frame it came from.
   */
  private final int myStackDepth;

  public ZendDebuggerStackValue(@NotNull PhpDebugProcess<ZendDebuggerConnection> debugProcess,
                                @NotNull ZendDebuggerExpression expression,
                                int stackDepth) {
    super(debugProcess, expression);
    myStackDepth = stackDepth;
  }

  @Override
  public void computeChildren(@NotNull XCompositeNode node) {
    // No GetVarRequest is sent: evaluating the full name would read the top frame, not this one,
    // so only children already sent are shown.
    addChildren(node, getValue());
  }

  @Override
  @NotNull
  protected ZendDebuggerValue createChild(@NotNull ZendDebuggerExpression child) {
    return new ZendDebuggerStackValue(myDebugProcess, child, myStackDepth);
  }
}
