package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.Nullable;

/**
 * The branch of a switch case that is entered: the switch argument equals the case argument.
 */
public class PhpCaseConditionInstructionImpl extends PhpBaseCaseConditionInstructionImpl {
  /**
   * The result is fixed to true: this is only the matching branch of the case.
   */
  public PhpCaseConditionInstructionImpl(@Nullable PsiElement caseArgument, @Nullable PsiElement switchArgument) {
    super(caseArgument, switchArgument, true);
  }
}
