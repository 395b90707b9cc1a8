/*
 * Gives analyses the value expression of a yield node in the flow graph.
 */
package com.jetbrains.php.codeInsight.controlFlow.instructions;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.Nullable;

/**
 * A yield.
 */
public interface PhpYieldInstruction extends PhpInstruction {
  /**
   * Nullable, so check it before reading the yielded value.
   */
  @Nullable PsiElement getArgument();
}
