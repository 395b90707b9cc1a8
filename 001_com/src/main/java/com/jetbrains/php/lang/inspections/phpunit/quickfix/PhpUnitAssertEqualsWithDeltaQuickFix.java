/*
 * Renames an assert to its WithDelta form and swaps the last two kept arguments.
 */
package com.jetbrains.php.lang.inspections.phpunit.quickfix;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.inspections.phpunit.AssertType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Replaces assertX($expected, $actual, $message, $delta) with assertXWithDelta($expected, $actual, $delta, $message).
 */
public class PhpUnitAssertEqualsWithDeltaQuickFix extends PhpUnitReplaceAssertMethodReferenceQuickFix {
  public PhpUnitAssertEqualsWithDeltaQuickFix(@NotNull AssertType assertType) {
    // For example, an assertEquals type yields the name assertEqualsWithDelta; DELTA's suffix is
    // never null.
    super(assertType + AssertParameter.DELTA.getMethodNameSuffix(), 4);
  }

  @Override
  protected PsiElement @Nullable [] createNewParameters(PsiElement @NotNull [] parameters) {
    // A null from the superclass means no new argument list, and it is passed on unchanged.
    PsiElement[] kept = super.createNewParameters(parameters);
    // Example: [$e, $a, 'msg', 0.01] becomes [$e, $a, 0.01, 'msg']; kept needs at least four
    // elements.
    if (kept == null) return null;
    // the delta moves before the message
    return new PsiElement[]{kept[0], kept[1], kept[3], kept[2]};
  }
}
