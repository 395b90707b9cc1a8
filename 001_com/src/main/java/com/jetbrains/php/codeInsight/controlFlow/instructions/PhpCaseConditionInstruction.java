package com.jetbrains.php.codeInsight.controlFlow.instructions;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.Nullable;

/**
 * A case of a switch taken or not.
 */
public interface PhpCaseConditionInstruction extends PhpConditionInstruction {
  /**
   * Either argument may be null; check both before comparing them.
   */
  @Nullable PsiElement getSwitchArgument();

  @Nullable PsiElement getCaseArgument();
}
