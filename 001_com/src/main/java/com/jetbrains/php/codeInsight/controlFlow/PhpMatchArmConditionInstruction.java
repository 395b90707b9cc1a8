package com.jetbrains.php.codeInsight.controlFlow;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpBaseCaseConditionInstructionImpl;

import org.jetbrains.annotations.Nullable;

/**
 * A branch of a match arm condition: the match argument is (or is not) identical to the condition.
 */
public class PhpMatchArmConditionInstruction extends PhpBaseCaseConditionInstructionImpl {
  /**
   * Condition and argument may be null; the result chooses the branch where they are, or are not,
   * identical.
   */
  public PhpMatchArmConditionInstruction(@Nullable PsiElement condition, @Nullable PsiElement matchArgument, boolean result) {
    super(condition, matchArgument, result);
  }
}
