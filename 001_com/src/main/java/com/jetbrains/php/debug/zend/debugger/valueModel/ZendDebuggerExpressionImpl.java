/*
 * Holds one node of the debugger's value tree. The full expression and the shown name are fixed at
 * construction, and the value is replaced through setValue once it has been read. Each child is
 * built by appending a suffix to the parent's full expression.
 */
package com.jetbrains.php.debug.zend.debugger.valueModel;

import org.jetbrains.annotations.NotNull;

public class ZendDebuggerExpressionImpl implements ZendDebuggerExpression {
  private final String myFullName;
  private final String myLastName;
  /**
   * Starts as NULL_VALUE, so getValue and toString have a value to use before setValue is first
   * called.
   */
  private ZendDebuggerExpressionValue myValue = ZendDebuggerExpressionValue.NULL_VALUE;

  public ZendDebuggerExpressionImpl(@NotNull String fullName, @NotNull String lastName) {
    myFullName = fullName;
    myLastName = lastName;
  }

  @Override
  @NotNull
  public String getFullName() {
    return myFullName;
  }

  @Override
  @NotNull
  public String getLastName() {
    return myLastName;
  }

  @Override
  public ZendDebuggerExpressionValue getValue() {
    return myValue;
  }

  @Override
  public void setValue(ZendDebuggerExpressionValue value) {
    myValue = value;
  }

  @Override
  @NotNull
  public ZendDebuggerExpression createChildExpression(@NotNull String name, @NotNull String lastName, @NotNull String endRepresentation) {
    // The child's full expression is this one followed by endRepresentation. For example, "$a" and
    // "['key']" give "$a['key']", and "$o" and "->field" give "$o->field".
    return new ZendDebuggerExpressionImpl(myFullName + endRepresentation, lastName);
  }

  @Override
  public String toString() {
    return myFullName + " = " + myValue.getValueAsString();
  }
}
