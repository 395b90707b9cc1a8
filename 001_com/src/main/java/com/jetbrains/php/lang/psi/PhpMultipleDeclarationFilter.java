package com.jetbrains.php.lang.psi;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import org.jetbrains.annotations.NotNull;

import java.util.Collection;

/**
 * Narrows the declarations a reference resolves to when there are several (for example the ones
 * of the right framework version). Registered as com.jetbrains.php.multipleDeclarationFilter.
 */
public interface PhpMultipleDeclarationFilter {
  /**
   * Implementations are found through this id, which must match the one they register under.
   */
  ExtensionPointName<PhpMultipleDeclarationFilter> EP_NAME = ExtensionPointName.create("com.jetbrains.php.multipleDeclarationFilter");

  /** The candidates to keep (a subset of the given ones) for the place that names them: a reference or a declaration. */
  <T extends PhpNamedElement> Collection<T> filter(@NotNull PsiElement point, Collection<T> candidates);
}
