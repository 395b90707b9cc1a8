package com.jetbrains.php.codeInsight.controlFlow.instructions;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

/**
 * A statement reached.
 */
public interface PhpStatementInstruction extends PhpInstruction {
  @NotNull PsiElement getStatement();
}
