/*
 * Declares an element that carries PHP attributes, with a lookup by fully qualified name.
 */
package com.jetbrains.php.lang.psi.elements;

import java.util.Collection;
import org.jetbrains.annotations.NotNull;

/**
 * PSI of PHP: PhpAttributesOwner.
 */
public interface PhpAttributesOwner extends PhpPsiElement {
  @NotNull Collection<@NotNull PhpAttribute> getAttributes();

  /**
   * Keeps the attributes whose getFQN equals fqn exactly, so one with a null FQN never matches.
   * Stream.toList returns an unmodifiable list.
   */
  default @NotNull Collection<@NotNull PhpAttribute> getAttributes(@NotNull String fqn) { return getAttributes().stream().filter(a -> fqn.equals(a.getFQN())).toList(); }
}
