/*
 * The unset construct, as both a statement and a language construct, with its arguments and the
 * parameter at an index, which may be null.
 */
package com.jetbrains.php.lang.psi.elements;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * PSI of PHP: PhpUnset.
 */
public interface PhpUnset extends PhpLanguageConstruct, Statement {
  PhpPsiElement @NotNull [] getArguments();

  @Nullable PsiElement getParameter(int index);
}
