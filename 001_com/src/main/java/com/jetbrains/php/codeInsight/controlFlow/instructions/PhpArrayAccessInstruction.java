package com.jetbrains.php.codeInsight.controlFlow.instructions;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.Nullable;

/**
 * A read or write of an array element.
 */
public interface PhpArrayAccessInstruction extends PhpAccessInstruction {
  /**
   * Both may be null, so callers must check before using the name or the key.
   */
  @Nullable CharSequence getVariableName();

  @Nullable PsiElement getKey();
}
