/*
 * Declares a PHP catch clause: the class references it catches, the optional variable bound to the
 * caught exception, and its body block.
 */
package com.jetbrains.php.lang.psi.elements;

import com.intellij.psi.PsiElement;
import com.intellij.openapi.util.Condition;
import java.util.List;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * PSI of PHP: Catch.
 */
public interface Catch extends Statement {
  Condition<PsiElement> INSTANCEOF = element -> element instanceof Catch;

  /**
   * Never null; a catch that names several types separated by "|" yields several references.
   */
  @NotNull List<ClassReference> getExceptionTypes();

  @Nullable Variable getException();

  @Nullable GroupStatement getStatement();
}
