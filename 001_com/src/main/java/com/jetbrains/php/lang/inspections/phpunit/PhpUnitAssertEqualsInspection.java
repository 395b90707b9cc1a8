/*
 * Sets up the shared assert inspection for equality asserts. Only calls whose assert type is in
 * the equals group are checked, and only when some Assert class declares all six delta,
 * canonicalizing and ignoring-case variants.
 */
package com.jetbrains.php.lang.inspections.phpunit;

import com.jetbrains.php.lang.inspections.phpunit.quickfix.AssertParameter;

import java.util.Arrays;
import java.util.Collection;
import java.util.Set;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

public final class PhpUnitAssertEqualsInspection extends PhpUnitAssertInspectionBase {

  private static final Set<String> SPECIALIZED_ASSERT_EQUALS_METHOD_NAMES = Set
    .of("assertEqualsWithDelta", "assertNotEqualsWithDelta", "assertEqualsCanonicalizing", "assertNotEqualsCanonicalizing",
        "assertEqualsIgnoringCase", "assertNotEqualsIgnoringCase");

  @Override
  protected boolean isSupportedAssertType(@NotNull AssertType assertType) {
    return AssertType.EQUALS_TYPES.contains(assertType);
  }

  @Override
  protected Collection<String> getSpecializedAssertMethodNames() {
    return SPECIALIZED_ASSERT_EQUALS_METHOD_NAMES;
  }

  @Override
  protected @NotNull Stream<AssertParameter> possibleNonDefaultParameters() {
    // Every parameter kind is a candidate, each looked up at its ordinal plus three.
    return Arrays.stream(AssertParameter.values());
  }
}
