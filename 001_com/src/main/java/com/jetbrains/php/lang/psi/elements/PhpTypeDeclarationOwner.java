package com.jetbrains.php.lang.psi.elements;

import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * PSI of PHP: PhpTypeDeclarationOwner.
 */
public interface PhpTypeDeclarationOwner<T extends PhpTypeDeclaration> extends PhpPsiElement {
  /**
   * Null when the owner has no declaration; updateType then returns false and changes nothing.
   */
  @Nullable T getTypeDeclaration();

  /** Updates the declared type in place; false when there is no declaration, so the owner adds one of its own kind. */
  default boolean updateType(@NotNull PhpType type) {
    T declaration = getTypeDeclaration();
    if (declaration == null) return false;
    declaration.update(type);
    return true;
  }
}
