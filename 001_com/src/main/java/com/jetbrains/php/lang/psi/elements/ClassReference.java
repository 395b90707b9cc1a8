package com.jetbrains.php.lang.psi.elements;

import com.intellij.psi.PsiElement;
import com.intellij.openapi.util.Condition;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import org.jetbrains.annotations.NotNull;

/**
 * PSI of PHP: ClassReference.
 */
public interface ClassReference extends PhpReference, PhpExpression {
  /**
   * Shared zero-length array for empty results; sharing it is harmless because an empty array
   * cannot change.
   */
  ClassReference[] EMPTY_ARRAY = new ClassReference[0];

  Condition<PsiElement> INSTANCEOF = element -> element instanceof ClassReference;

  /** The type the reference names (a type declaration's class or primitive type). */
  @Override
  default @NotNull PhpType getDeclaredType() { return getType(); }

}
