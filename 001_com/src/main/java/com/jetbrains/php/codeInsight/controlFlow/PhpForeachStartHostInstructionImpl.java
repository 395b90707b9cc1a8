package com.jetbrains.php.codeInsight.controlFlow;

import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpHostInstructionImpl;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;

/**
 * The host after the array of a foreach is read, anchored at that array.
 */
public class PhpForeachStartHostInstructionImpl extends PhpHostInstructionImpl {
  public PhpForeachStartHostInstructionImpl(PhpPsiElement array) {
    super(array);
  }

  public PhpPsiElement getArray() {
    return (PhpPsiElement)getAnchor();
  }
}
