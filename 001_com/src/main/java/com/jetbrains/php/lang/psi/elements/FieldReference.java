/*
 * Declares an access to a class field or constant through a member reference. It says whether the
 * access names a constant and whether it writes, and resolves the member against a given class,
 * optionally under a generic instantiation type.
 */
package com.jetbrains.php.lang.psi.elements;

import com.intellij.psi.PsiElement;
import com.intellij.openapi.util.Condition;
import java.util.Set;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * PSI of PHP: FieldReference.
 */
public interface FieldReference extends MemberReference, RWAccess {
  /**
   * Also accepts any subtype; because this interface extends MemberReference,
   * MemberReference.INSTANCEOF accepts these elements as well.
   */
  Condition<PsiElement> INSTANCEOF = element -> element instanceof FieldReference;

  boolean isConstant();

  Set<PhpNamedElement> resolveMember(@NotNull PhpClass klass, boolean localOnly);

  Set<PhpNamedElement> resolveMemberWithGenerics(@NotNull PhpClass klass, boolean localOnly, @Nullable String genericInstantiationType);

  boolean isWriteAccess();
}
