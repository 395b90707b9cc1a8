/*
 * Declares an access to a class member through a class or object expression: the qualifier, static
 * or instance access, the reference kind, and null-safe dereference (?->).
 */
package com.jetbrains.php.lang.psi.elements;

import com.intellij.psi.PsiElement;
import com.intellij.openapi.util.Condition;
import org.jetbrains.annotations.Nullable;

/**
 * PSI of PHP: MemberReference.
 */
public interface MemberReference extends PhpReference, PhpExpression {
  Condition<PsiElement> INSTANCEOF = element -> element instanceof MemberReference;

  @Nullable PhpExpression getClassReference();

  boolean isStatic();

  PhpModifier.State getReferenceType();

  boolean hasNullSafeDereference();
}
