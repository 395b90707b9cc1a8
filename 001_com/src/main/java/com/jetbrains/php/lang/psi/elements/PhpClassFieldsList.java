package com.jetbrains.php.lang.psi.elements;

import java.util.Collection;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * PSI of PHP: PhpClassFieldsList.
 */
public interface PhpClassFieldsList extends PhpPsiElement, PhpAttributesOwner {
  @NotNull Collection<Field> getFields();

  @Nullable PhpModifierList getModifierList();
}
