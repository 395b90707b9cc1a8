/*
 * Unwrap action for PHP do-while loops that applies only to a DoWhile element itself; doUnwrap is
 * not overridden, so unwrapping comes from PhpUnwrapper.
 */
package com.jetbrains.php.refactoring.unwrap;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.elements.DoWhile;

import org.jetbrains.annotations.NotNull;

public class PhpDoWhileUnwrapper extends PhpUnwrapper {
  public PhpDoWhileUnwrapper() {
    super(PhpBundle.message("unwrap.dowhile"));
  }

  @Override
  public boolean isApplicableTo(@NotNull PsiElement e) {
    return e instanceof DoWhile;
  }
}
