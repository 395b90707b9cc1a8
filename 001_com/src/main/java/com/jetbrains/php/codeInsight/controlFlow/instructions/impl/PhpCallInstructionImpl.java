/*
 * Represents a function or method call in the flow graph. The may-throw base class does most of
 * the work: the catch hosts given at construction follow the call as extra successors and list it
 * among their predecessors, and the innermost finally host is kept for leaving early. The call
 * reference serves as both the anchor and a typed field.
 */
package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpCallInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpHostInstruction;
import com.jetbrains.php.lang.psi.elements.FunctionReference;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A function or method is called here.
 */
public class PhpCallInstructionImpl extends PhpInterruptibleInstructionImpl implements PhpCallInstruction {
  @NotNull
  private final FunctionReference myFunctionReference;

  /**
   * Building the node adds it as a predecessor of every catch target, so create it only once per
   * call site. Pass an empty list and null outside any try statement.
   */
  public PhpCallInstructionImpl(@NotNull FunctionReference functionReference, @NotNull List<PhpHostInstruction> catchTargets, @Nullable PhpFinallyHostInstruction finallyHostInstruction) {
    super(functionReference, catchTargets, finallyHostInstruction);
    myFunctionReference = functionReference;
  }

  @Override
  @NotNull
  public FunctionReference getFunctionReference() {
    return myFunctionReference;
  }

  @Override
  public boolean process(@NotNull PhpInstructionProcessor processor) {
    // Dispatches to the call handler, which can read the function reference directly.
    return processor.processPhpCallInstruction(this);
  }

  @Override
  public String toString() {
    return super.toString() + " CALL";
  }
}
