/*
 * Sets up the shared assert inspection for file-comparison asserts: the file equals, file not
 * equals, string equals file and string not equals file types. Checking runs only when some Assert
 * class declares all eight canonicalizing and ignoring-case file variants. Only the canonicalize
 * and ignore-case flags are inspected, and their argument positions are moved down from the
 * equality layout.
 */
package com.jetbrains.php.lang.inspections.phpunit;

import com.jetbrains.php.lang.inspections.phpunit.quickfix.AssertParameter;

import java.util.Collection;
import java.util.Set;
import java.util.stream.Stream;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

public final class PhpUnitAssertFileEqualsInspection extends PhpUnitAssertInspectionBase {

  private static final Set<String> SPECIALIZED_ASSERT_FILE_EQUALS_METHOD_NAMES =
    Set.of("assertFileEqualsCanonicalizing", "assertFileEqualsIgnoringCase", "assertFileNotEqualsCanonicalizing",
           "assertFileNotEqualsIgnoringCase", "assertStringEqualsFileCanonicalizing", "assertStringEqualsFileIgnoringCase",
           "assertStringNotEqualsFileCanonicalizing", "assertStringNotEqualsFileIgnoringCase");

  private static final Collection<AssertType> SUPPORTED_TYPES =
    Set.of(AssertType.ASSERT_FILE_EQUALS, AssertType.ASSERT_FILE_NOT_EQUALS, AssertType.ASSERT_STRING_EQUALS_FILE,
           AssertType.ASSERT_STRING_NOT_EQUALS_FILE);

  @Override
  protected boolean isSupportedAssertType(@NotNull AssertType assertType) {
    return SUPPORTED_TYPES.contains(assertType);
  }

  @Override
  protected Collection<String> getSpecializedAssertMethodNames() {
    return SPECIALIZED_ASSERT_FILE_EQUALS_METHOD_NAMES;
  }

  @Override
  protected @NotNull Stream<AssertParameter> possibleNonDefaultParameters() {
    return StreamEx.of(AssertParameter.CANONICALIZE, AssertParameter.IGNORE_CASE);
  }

  /**
   * The base index is ordinal plus three, and subtracting two maps each flag to its slot in the
   * file-assert signature shown in the body's sample call.
   */
  @Override
  protected int getParameterIndex(AssertParameter assertParameter) {
    //assertFileEqualsIgnoringCase('expected', 'actual', ...)
    return super.getParameterIndex(assertParameter) - 2;
  }
}
