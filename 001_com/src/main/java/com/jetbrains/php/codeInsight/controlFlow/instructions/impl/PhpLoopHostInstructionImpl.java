package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

import com.intellij.psi.PsiElement;

/**
 * The host at the head of a loop: the body and the way out of the loop both follow it.
 */
public class PhpLoopHostInstructionImpl extends PhpHostInstructionImpl {
  /**
   * Adds nothing to its host base; the type alone marks a loop head.
   */
  public PhpLoopHostInstructionImpl(PsiElement anchor) {
    super(anchor);
  }
}
