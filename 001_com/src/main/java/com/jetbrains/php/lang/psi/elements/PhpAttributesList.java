/*
 * Groups PHP attributes written together in one list; the collection is never null.
 */
package com.jetbrains.php.lang.psi.elements;

import java.util.Collection;
import org.jetbrains.annotations.NotNull;

/**
 * PSI of PHP: PhpAttributesList.
 */
public interface PhpAttributesList extends PhpPsiElement {
  @NotNull Collection<@NotNull PhpAttribute> getAttributes();
}
