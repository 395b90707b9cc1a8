/*
 * Declares a reference to a class constant that resolves against a given PhpClass, optionally to
 * its own members only, and optionally under a generic instantiation type.
 */
package com.jetbrains.php.lang.psi.elements;

import java.util.Set;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * PSI of PHP: ClassConstantReference.
 */
public interface ClassConstantReference extends MemberReference {
  Set<PhpNamedElement> resolveMember(@NotNull PhpClass phpClass, boolean localOnly);

  Set<PhpNamedElement> resolveMemberWithGenerics(@NotNull PhpClass phpClass, boolean localOnly, @Nullable String genericInstantiationType);
}
