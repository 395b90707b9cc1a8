package com.jetbrains.php.debug.zend.debugger.valueModel;

import org.jetbrains.annotations.NotNull;

/**
 * A PHP expression whose value the debugger showed: the full expression that evaluates to it again, the
 * last part of it that names it in the tree, and the value read for it.
 */
public interface ZendDebuggerExpression {
  @NotNull
  String getFullName();

  @NotNull
  String getLastName();

  /**
   * The value can lack children that are loaded later and set again.
   */
  ZendDebuggerExpressionValue getValue();

  /**
   * Replaces the value, e.g. once a re-evaluation has brought the children.
   */
  void setValue(ZendDebuggerExpressionValue value);

  /**
   * @param name              the child's key as the debugger sent it
   * @param lastName          the name the child is shown under
   * @param endRepresentation what this expression is followed by to reach the child ("['key']", "->field")
   */
  @NotNull
  ZendDebuggerExpression createChildExpression(@NotNull String name, @NotNull String lastName, @NotNull String endRepresentation);
}
