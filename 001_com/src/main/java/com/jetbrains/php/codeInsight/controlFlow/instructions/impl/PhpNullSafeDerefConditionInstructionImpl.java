package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.Nullable;

/**
 * A branch of the implicit null test of a null-safe member reference ($a?->b): its owner is not null (true) or is null (false).
 */
public class PhpNullSafeDerefConditionInstructionImpl extends PhpConditionInstructionImpl {
  /**
   * A result of true marks the branch where the owner is not null; false marks the branch where it
   * is null.
   */
  public PhpNullSafeDerefConditionInstructionImpl(@Nullable PsiElement classReference, boolean result) {
    super(classReference, result);
  }
}
