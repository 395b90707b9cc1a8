package com.jetbrains.php.lang.psi.elements;

import org.jetbrains.annotations.Nullable;

/**
 * PSI of PHP: MemberReference.
 */
public interface MemberReference extends PhpReference, PhpExpression {
  @Nullable PhpExpression getClassReference();

  boolean isStatic();

  PhpModifier.State getReferenceType();

  boolean hasNullSafeDereference();
}
