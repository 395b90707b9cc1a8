package com.jetbrains.php.codeInsight.controlFlow.instructions;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.Nullable;

/**
 * The point after a condition where it is known to be true or false.
 */
public interface PhpConditionInstruction extends PhpInstruction {
  @Nullable PsiElement getCondition();

  /**
   * A branch holds one result; the opposite branch is a separate instruction.
   */
  boolean getResult();
}
