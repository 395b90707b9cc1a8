/*
 * Linear instruction marking the creation of a first-class callable, anchored at and holding its
 * PhpCallableFunction element.
 */
package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

import com.jetbrains.php.lang.psi.elements.PhpCallableFunction;

import org.jetbrains.annotations.NotNull;

public class PhpFirstClassCallableInstructionImpl extends PhpLinearInstructionImpl {
  private final PhpCallableFunction myCallableFunction;

  public PhpFirstClassCallableInstructionImpl(@NotNull PhpCallableFunction reference) {
    super(reference);
    myCallableFunction = reference;
  }

  @NotNull
  public PhpCallableFunction getCallableFunction() {
    return myCallableFunction;
  }

  @Override
  public String toString() {
    String name = myCallableFunction.getText();
    // Inserts DYNAMIC when the callable has no name node, then appends the element's full source
    // text.
    return super.toString() + "    FIRST-CLASS CALLABLE " + (myCallableFunction.getNameNode() != null ? "" : "DYNAMIC ") + name;
  }
}
