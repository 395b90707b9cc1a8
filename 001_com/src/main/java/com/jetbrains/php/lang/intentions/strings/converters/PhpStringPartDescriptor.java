package com.jetbrains.php.lang.intentions.strings.converters;

import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One part of a string built from parts (a concatenation operand, an interpolated expression, a sprintf argument or
 * a piece of literal text): its element, and its class and element type, which are known before the element is made.
 */
public interface PhpStringPartDescriptor {
  /**
   * May make the element on the first call, as the lazy descriptors do, so call it only when the
   * element itself is needed.
   */
  @NotNull PsiElement getElement();

  @NotNull Class<? extends PsiElement> getElementClass();

  /**
   * Null where no element type is known.
   */
  @Nullable IElementType getElementType();
}
