/*
 * Declares a PSI element for a list of class fields that share one modifier list and attributes.
 */
package com.jetbrains.php.lang.psi.elements;

import com.intellij.util.ArrayFactory;
import java.util.Collection;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * PSI of PHP: PhpClassFieldsList.
 */
public interface PhpClassFieldsList extends PhpPsiElement, PhpAttributesOwner {
  PhpClassFieldsList[] EMPTY_ARRAY = new PhpClassFieldsList[0];
  /**
   * A count of zero returns the single shared empty array, so making empty arrays allocates
   * nothing.
   */
  ArrayFactory<PhpClassFieldsList> ARRAY_FACTORY = count -> count == 0 ? EMPTY_ARRAY : new PhpClassFieldsList[count];

  @NotNull Collection<Field> getFields();

  @Nullable PhpModifierList getModifierList();
}
