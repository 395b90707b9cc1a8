/*
 * Unwraps count() in both the first and second arguments, where the parent unwraps only the
 * second.
 */
package com.jetbrains.php.lang.inspections.phpunit.quickfix;

import org.jetbrains.annotations.NotNull;

/**
 * Replaces assertEquals(count($expected), count($actual)) (or its Not form) with assertSameSize($expected, $actual).
 */
public class PhpUnitAssertSameSizeQuickFix extends PhpUnitReplaceCountFunctionParameterQuickFix {
  public PhpUnitAssertSameSizeQuickFix(@NotNull String methodNamePrefix, int parametersNumberToReplace) {
    // With the prefix assertNot the new method is assertNotSameSize.
    super(methodNamePrefix + "SameSize", parametersNumberToReplace);
  }

  @Override
  protected boolean isCountedParameter(int index) {
    // For example, in assertEquals(count($a), count($b)) both calls are unwrapped to $a and $b.
    return index == 0 || index == 1;
  }
}
