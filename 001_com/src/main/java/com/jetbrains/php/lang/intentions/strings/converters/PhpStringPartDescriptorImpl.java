/*
 * Wraps a PSI element that already exists as a string part, so its class and element type are read
 * from the element itself instead of being given up front.
 */
package com.jetbrains.php.lang.intentions.strings.converters;

import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A string part that is an element already in the file.
 */
public final class PhpStringPartDescriptorImpl implements PhpStringPartDescriptor {
  private final PsiElement myElement;

  public PhpStringPartDescriptorImpl(@NotNull PsiElement element) {
    myElement = element;
  }

  @Override
  public @NotNull PsiElement getElement() {
    return myElement;
  }

  @Override
  public @NotNull Class<? extends PsiElement> getElementClass() {
    // The element's runtime class, which is its concrete PSI implementation class.
    return myElement.getClass();
  }

  @Override
  public @Nullable IElementType getElementType() {
    // An element with no AST node gives null rather than failing.
    return myElement.getNode() != null ? myElement.getNode().getElementType() : null;
  }
}
