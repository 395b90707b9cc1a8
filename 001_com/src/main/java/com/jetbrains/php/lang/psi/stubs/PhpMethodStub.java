/*
 * Stub of a method with its non-null declared type, doc exception names and by-reference flag,
 * plus member flags, deprecation, language-level and custom index data from its super-interfaces.
 */
package com.jetbrains.php.lang.psi.stubs;

import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import java.util.Collection;
import org.jetbrains.annotations.NotNull;

/**
 * The stub of a method.
 */
public interface PhpMethodStub extends PhpMemberStub<Method>, PhpDeprecationInfoOwnerStub, PhpAvailableInLanguageLevelRangeElement, PhpCustomIndexAwareStub {
  @NotNull PhpType getDeclaredType();

  @NotNull Collection<String> getDocExceptions();

  boolean isReturningByReference();
}
