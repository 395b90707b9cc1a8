package com.jetbrains.php.lang.psi.elements;

import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

/**
 * PSI of PHP: GroupStatement.
 */
public interface GroupStatement extends Statement {
  Condition<PsiElement> INSTANCEOF = element -> element instanceof GroupStatement;

  PsiElement @NotNull [] getStatements();
}
