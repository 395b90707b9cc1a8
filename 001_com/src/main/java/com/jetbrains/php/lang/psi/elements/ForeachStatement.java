package com.jetbrains.php.lang.psi.elements;

import com.intellij.psi.PsiElement;
import com.intellij.openapi.util.Condition;
import java.util.List;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * PSI of PHP: ForeachStatement.
 */
public interface ForeachStatement extends PhpLoop {
  Condition<PsiElement> INSTANCEOF = element -> element instanceof ForeachStatement;

  @Nullable PhpPsiElement getArray();

  /** The iterated expression, under the name the inspections read it by. */
  default @Nullable PhpPsiElement getArgument() { return getArray(); }

  @Nullable Variable getKey();

  @Nullable Variable getValue();

  @NotNull List<Variable> getVariables();
}
