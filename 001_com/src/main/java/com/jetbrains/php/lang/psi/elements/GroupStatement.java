package com.jetbrains.php.lang.psi.elements;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

/**
 * PSI of PHP: GroupStatement.
 */
public interface GroupStatement extends Statement {
  PsiElement @NotNull [] getStatements();
}
