/*
 * Declares a method call, which is both a function reference and a member reference, resolving
 * against a given class to a non-null set, optionally under a generic type.
 */
package com.jetbrains.php.lang.psi.elements;

import java.util.Set;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * PSI of PHP: MethodReference.
 */
public interface MethodReference extends FunctionReference, MemberReference {
  @NotNull Set<PhpNamedElement> resolveMember(@NotNull PhpClass klass, boolean localOnly);

  @NotNull Set<PhpNamedElement> resolveMemberWithGenerics(@NotNull PhpClass klass, boolean localOnly, @Nullable String genericInstantiationType);
}
