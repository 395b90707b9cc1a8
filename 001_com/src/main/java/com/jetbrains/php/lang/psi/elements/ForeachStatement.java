package com.jetbrains.php.lang.psi.elements;

import java.util.List;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * PSI of PHP: ForeachStatement.
 */
public interface ForeachStatement extends PhpLoop {
  @Nullable PhpPsiElement getArray();

  @Nullable Variable getKey();

  @Nullable Variable getValue();

  @NotNull List<Variable> getVariables();
}
