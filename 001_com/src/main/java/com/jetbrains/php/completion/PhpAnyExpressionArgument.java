package com.jetbrains.php.completion;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpExpectedFunctionScalarArgument;

import org.jetbrains.annotations.NotNull;

/**
 * Shared sentinel argument whose value is "%"; it stands for any expression, so it matches every
 * real argument.
 */
public class PhpAnyExpressionArgument extends PhpExpectedFunctionScalarArgument {
  public static final PhpAnyExpressionArgument INSTANCE = new PhpAnyExpressionArgument();
  public static final String VALUE = "%";

  private PhpAnyExpressionArgument() {
    super(VALUE, 0, 0, null, false, "", false);
  }

  @Override
  public boolean matches(@NotNull PsiElement actualArgument) {
    return true;
  }
}
