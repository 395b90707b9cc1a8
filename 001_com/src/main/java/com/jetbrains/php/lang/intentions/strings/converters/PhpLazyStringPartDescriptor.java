package com.jetbrains.php.lang.intentions.strings.converters;

import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;

import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A string part whose element is made only when it is asked for (e.g. a literal cut out of a format string); its class
 * and element type are given up front.
 */
public class PhpLazyStringPartDescriptor implements PhpStringPartDescriptor {
  private final Supplier<? extends PsiElement> myElementFactory;
  private final Class<? extends PsiElement> myElementClass;
  private final IElementType myElementType;
  /**
   * Null until getElement first runs. After that it holds the made element.
   */
  private PsiElement myElement;

  public PhpLazyStringPartDescriptor(@NotNull Supplier<? extends PsiElement> elementFactory,
                                     @NotNull Class<? extends PsiElement> elementClass,
                                     @Nullable IElementType elementType) {
    myElementFactory = elementFactory;
    myElementClass = elementClass;
    myElementType = elementType;
  }

  @Override
  public @NotNull PsiElement getElement() {
    // The factory runs once per descriptor, and later calls return the same element. If the
    // factory returns null, the next call runs it again.
    if (myElement == null) {
      myElement = myElementFactory.get();
    }
    return myElement;
  }

  @Override
  public @NotNull Class<? extends PsiElement> getElementClass() {
    // This answers without running the factory, so a check of the class makes no element.
    return myElementClass;
  }

  @Override
  public @Nullable IElementType getElementType() {
    return myElementType;
  }
}
