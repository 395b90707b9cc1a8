/*
 * Represents a return statement in the flow graph. It keeps the statement as the anchor and stores
 * the returned value separately, which may be null. A dedicated processor method receives it.
 */
package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpReturnInstruction;
import com.jetbrains.php.lang.psi.elements.PhpReturn;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A return statement, with the value it returns.
 */
public class PhpReturnInstructionImpl extends PhpLinearInstructionImpl implements PhpReturnInstruction {
  @NotNull
  private final PhpReturn myReturnStatement;
  @Nullable
  private final PsiElement myArgument;

  /**
   * The argument is passed in apart from the statement and may be null. The statement always
   * serves as the anchor.
   */
  public PhpReturnInstructionImpl(@NotNull PhpReturn returnStatement, @Nullable PsiElement argument) {
    super(returnStatement);
    myReturnStatement = returnStatement;
    myArgument = argument;
  }

  /**
   * Not part of the interface, so callers holding the interface type must cast to reach the
   * statement.
   */
  @NotNull
  public PhpReturn getReturnStatement() {
    return myReturnStatement;
  }

  @Override
  @Nullable
  public PsiElement getArgument() {
    return myArgument;
  }

  @Override
  public boolean process(@NotNull PhpInstructionProcessor processor) {
    // Dispatches to the return handler, which can read the argument through the interface.
    return processor.processReturnInstruction(this);
  }

  @Override
  public String toString() {
    return super.toString() + " RETURN";
  }
}
