/*
 * Gives analyses the value expression of a return node in the control flow graph.
 */
package com.jetbrains.php.codeInsight.controlFlow.instructions;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.Nullable;

/**
 * A return statement.
 */
public interface PhpReturnInstruction extends PhpInstruction {
  /**
   * Nullable, so callers must check it before reading the returned value.
   */
  @Nullable PsiElement getArgument();
}
