package com.jetbrains.php.lang.psi.elements;

import java.util.List;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * PSI of PHP: Catch.
 */
public interface Catch extends Statement {
  @NotNull List<ClassReference> getExceptionTypes();

  @Nullable Variable getException();

  @Nullable GroupStatement getStatement();
}
