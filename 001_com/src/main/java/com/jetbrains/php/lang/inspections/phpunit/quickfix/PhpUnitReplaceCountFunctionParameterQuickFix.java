package com.jetbrains.php.lang.inspections.phpunit.quickfix;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Replaces assertEquals($expected, count($actual)) with assertCount($expected, $actual): the method is renamed and
 * each count() argument gives way to the value it counts.
 */
public class PhpUnitReplaceCountFunctionParameterQuickFix extends PhpUnitReplaceAssertMethodReferenceQuickFix {
  public PhpUnitReplaceCountFunctionParameterQuickFix(@NotNull String newMethodName, int parametersNumberToReplace) {
    super(newMethodName, parametersNumberToReplace);
  }

  @Override
  protected PsiElement @Nullable [] createNewParameters(PsiElement @NotNull [] parameters) {
    PsiElement[] kept = super.createNewParameters(parameters);
    if (kept == null) return null;
    // The kept array is rewritten in place.
    for (int i = 0; i < kept.length; i++) {
      // A call with no arguments of its own is left as it is.
      if (isCountedParameter(i) && kept[i] instanceof FunctionReference count && count.getParameters().length > 0) {
        // Only the first argument is kept; any further argument of the call is dropped.
        kept[i] = count.getParameters()[0];
      }
    }
    return kept;
  }

  /** Whether the argument at the index is a count() call to unwrap: the actual value. */
  protected boolean isCountedParameter(int index) {
    return index == 1;
  }
}
