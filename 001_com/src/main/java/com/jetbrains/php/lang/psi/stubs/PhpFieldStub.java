/*
 * Stub of a field or class constant, told apart by isConstant, with readonly and hook flags,
 * default value text and a non-null declared type.
 */
package com.jetbrains.php.lang.psi.stubs;

import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import org.jetbrains.annotations.NotNull;

/**
 * The stub of a field or class constant.
 */
public interface PhpFieldStub extends PhpMemberStub<Field>, PhpDeprecationInfoOwnerStub, PhpLanguageTypeMapOwnerStub {
  boolean isConstant();

  boolean isReadonly();

  boolean hasPropertyHooksContainer();

  String getDefaultValuePresentation();

  @NotNull PhpType getDeclaredType();
}
