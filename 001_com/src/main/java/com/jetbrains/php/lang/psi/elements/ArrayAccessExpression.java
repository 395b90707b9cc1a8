package com.jetbrains.php.lang.psi.elements;

import com.intellij.psi.PsiElement;
import com.intellij.openapi.util.Condition;
import org.jetbrains.annotations.Nullable;

/**
 * PSI of PHP: ArrayAccessExpression.
 */
public interface ArrayAccessExpression extends PhpExpression, RWAccess {
  /**
   * Matches array accesses only; a null element fails instanceof, so callers need no null check
   * first.
   */
  Condition<PsiElement> INSTANCEOF = element -> element instanceof ArrayAccessExpression;

  @Nullable PhpPsiElement getValue();

  @Nullable ArrayIndex getIndex();

  /** Whether the access is written to ($a[0] = 1, unset($a[0]), $a[] ++ ...), not only read. */
  boolean isWriteAccess();
}
