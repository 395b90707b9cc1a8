/*
 * Contract for presenting a PSI element as ordered string part descriptors: getTargetElement
 * locates the element from the caret, isAvailable checks it, and getStringParts splits it.
 */
package com.jetbrains.php.lang.intentions.strings.converters;

import com.intellij.modcommand.ActionContext;
import com.intellij.psi.PsiElement;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface PhpStringRepresentationPartsSupplier<T extends PsiElement> {
  @NotNull List<PhpStringPartDescriptor> getStringParts(@NotNull T reference, @NotNull ActionContext context);

  boolean isAvailable(@NotNull T reference, @NotNull ActionContext context);

  @Nullable T getTargetElement(@NotNull PsiElement element);
}
