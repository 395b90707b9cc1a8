package com.jetbrains.php.lang.psi.elements;

import org.jetbrains.annotations.Nullable;

/**
 * PSI of PHP: PhpTypeDeclarationOwner.
 */
public interface PhpTypeDeclarationOwner<T extends PhpTypeDeclaration> extends PhpPsiElement {
  @Nullable T getTypeDeclaration();
}
