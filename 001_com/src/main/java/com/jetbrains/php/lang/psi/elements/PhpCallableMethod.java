package com.jetbrains.php.lang.psi.elements;

import java.util.Set;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * PSI of PHP: PhpCallableMethod.
 */
public interface PhpCallableMethod extends PhpCallableFunction {
  @Nullable PhpExpression getClassReference();

  /** Whether the method is taken through the class (Foo::bar(...)) rather than an object. */
  boolean isStatic();

  /**
   * localOnly and genericInstantiationType mean the same as in MethodReference; both methods
   * return non-null sets.
   */
  @NotNull Set<? extends PhpNamedElement> resolveMember(@NotNull PhpClass klass, boolean localOnly);

  @NotNull Set<? extends PhpNamedElement> resolveMemberWithGenerics(@NotNull PhpClass klass, boolean localOnly, @Nullable String genericInstantiationType);
}
