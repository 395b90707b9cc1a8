/*
 * Stub of a function with its non-null declared type, doc exception names and by-reference flag,
 * plus deprecation, language-level range and custom index data through its super-interfaces.
 */
package com.jetbrains.php.lang.psi.stubs;

import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import java.util.Collection;
import org.jetbrains.annotations.NotNull;

/**
 * The stub of a function.
 */
public interface PhpFunctionStub extends PhpNamedStub<Function>, PhpDeprecationInfoOwnerStub, PhpAvailableInLanguageLevelRangeElement, PhpCustomIndexAwareStub {
  @NotNull PhpType getDeclaredType();

  @NotNull Collection<String> getDocExceptions();

  boolean isReturningByReference();
}
