package com.jetbrains.php.refactoring.unwrap;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.elements.ForeachStatement;

import org.jetbrains.annotations.NotNull;

/** Unwraps a foreach loop: its body stays in place of the loop. */
public class PhpForeachUnwrapper extends PhpUnwrapper {
  public PhpForeachUnwrapper() {
    // The text shown in the unwrap choice comes from this bundle key.
    super(PhpBundle.message("unwrap.foreach"));
  }

  @Override
  public boolean isApplicableTo(@NotNull PsiElement e) {
    // Any foreach statement qualifies; the base class does the unwrapping.
    return e instanceof ForeachStatement;
  }
}
