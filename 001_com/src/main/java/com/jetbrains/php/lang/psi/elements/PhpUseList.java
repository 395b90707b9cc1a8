/*
 * A use statement that holds its imports as a non-null array, an optional namespace reference, and
 * the same trait, constant and function flags a single import has.
 */
package com.jetbrains.php.lang.psi.elements;

import com.intellij.psi.PsiElement;
import com.intellij.openapi.util.Condition;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * PSI of PHP: PhpUseList.
 */
public interface PhpUseList extends PhpPsiElement {
  Condition<PsiElement> INSTANCEOF = element -> element instanceof PhpUseList;

  PhpUse @NotNull [] getDeclarations();

  @Nullable PhpNamespaceReference getNamespaceReference();

  boolean isTraitImport();

  boolean isOfConst();

  boolean isOfFunction();
}
