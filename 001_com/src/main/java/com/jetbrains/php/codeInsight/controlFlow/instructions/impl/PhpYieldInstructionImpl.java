/*
 * Represents a yield in the control flow as a linear instruction that keeps the yield element, its
 * argument and its value. The argument and the value may each be null, so callers must check them.
 * Processors reach it through processYieldInstruction, and toString tags the base text with YIELD.
 */
package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpYieldInstruction;
import com.jetbrains.php.lang.psi.elements.PhpYield;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A yield: its key (the argument) and its value; a yield without a key has only the argument.
 */
public class PhpYieldInstructionImpl extends PhpLinearInstructionImpl implements PhpYieldInstruction {
  @NotNull
  private final PhpYield myStatement;
  @Nullable
  private final PsiElement myArgument;
  @Nullable
  private final PsiElement myValue;

  public PhpYieldInstructionImpl(@NotNull PhpYield statement, @Nullable PsiElement argument, @Nullable PsiElement value) {
    super(statement);
    myStatement = statement;
    myArgument = argument;
    myValue = value;
  }

  @NotNull
  public PhpYield getStatement() {
    return myStatement;
  }

  @Override
  @Nullable
  public PsiElement getArgument() {
    return myArgument;
  }

  @Nullable
  public PsiElement getValue() {
    return myValue;
  }

  @Override
  public boolean process(@NotNull PhpInstructionProcessor processor) {
    // Dispatches to the processor, whose boolean result goes back unchanged to the walk.
    return processor.processYieldInstruction(this);
  }

  @Override
  public String toString() {
    return super.toString() + " YIELD";
  }
}
