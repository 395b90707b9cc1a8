package com.jetbrains.php.codeInsight.controlFlow;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpHostInstructionImpl;

/**
 * The host after the array of a foreach is read, anchored at that array.
 */
public class PhpForeachStartHostInstructionImpl extends PhpHostInstructionImpl {
  public PhpForeachStartHostInstructionImpl(PsiElement array) {
    super(array);
  }

  /**
   * The array is the anchor itself; no separate field holds it.
   */
  public PsiElement getArray() {
    return getAnchor();
  }
}
