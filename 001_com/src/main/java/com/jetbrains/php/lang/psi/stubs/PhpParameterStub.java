/*
 * Stub of a parameter with pass-by-reference, optional, variadic, readonly, final and
 * promoted-field flags. It keeps the default value as nullable text with its type, a
 * promoted-field access index and a non-null declared type. Deprecation, language-level range and
 * per-level types come from its super-interfaces.
 */
package com.jetbrains.php.lang.psi.stubs;

import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The stub of a parameter.
 */
public interface PhpParameterStub extends PhpNamedStub<Parameter>, PhpDeprecationInfoOwnerStub, PhpAvailableInLanguageLevelRangeElement, PhpLanguageTypeMapOwnerStub {
  boolean isPassByRef();

  boolean isOptional();

  boolean isVariadic();

  boolean isReadonly();

  boolean hasPropertyHooksContainer();

  boolean isFinal();

  @Nullable String getDefaultValuePresentation();

  boolean isPromotedField();

  int getPromotedFieldAccessIndex();

  PhpType getDefaultValueType();

  @NotNull PhpType getDeclaredType();
}
