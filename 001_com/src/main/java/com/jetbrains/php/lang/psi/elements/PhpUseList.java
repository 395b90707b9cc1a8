package com.jetbrains.php.lang.psi.elements;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * PSI of PHP: PhpUseList.
 */
public interface PhpUseList extends PhpPsiElement {
  PhpUse @NotNull [] getDeclarations();

  @Nullable PhpNamespaceReference getNamespaceReference();

  boolean isTraitImport();

  boolean isOfConst();

  boolean isOfFunction();
}
