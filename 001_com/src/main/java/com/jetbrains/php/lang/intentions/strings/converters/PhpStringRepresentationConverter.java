package com.jetbrains.php.lang.intentions.strings.converters;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A way of writing a string (concatenation, interpolation, sprintf): splits an element of type T into parts and makes
 * a new element of type T from parts.
 */
public interface PhpStringRepresentationConverter<T extends PsiElement> extends PhpStringRepresentationPartsSupplier<T> {
  /**
   * The parts are joined in list order into a new element of type T.
   */
  @NotNull T createExpression(@NotNull Project project, @NotNull List<PsiElement> parts);
}
