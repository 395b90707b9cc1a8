package com.jetbrains.php.completion;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpExpectedFunctionScalarArgument;

import org.jetbrains.annotations.NotNull;

/**
 * Shared sentinel argument whose value is "%"; it never matches a real argument, so it does not
 * select anything by itself.
 */
public class PhpAnyExpressionArgument extends PhpExpectedFunctionScalarArgument {
  public static final PhpAnyExpressionArgument INSTANCE = new PhpAnyExpressionArgument();
  public static final String VALUE = "%";

  private PhpAnyExpressionArgument() {
    super(VALUE, 0, 0, null, false, "", false);
  }

  @Override
  public boolean matches(@NotNull PsiElement actualArgument) {
    // Always false: no actual argument is ever accepted by this sentinel.
    return false;
  }
}
