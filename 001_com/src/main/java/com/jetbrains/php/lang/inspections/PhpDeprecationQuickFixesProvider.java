package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * Offers the fixes for a use of a deprecated element (e.g. replacing it with what its deprecation names); the
 * deprecation inspection asks every registered provider.
 */
public interface PhpDeprecationQuickFixesProvider {
  /**
   * Providers register under this id in a plugin descriptor; renaming it unhooks every one of
   * them.
   */
  ExtensionPointName<PhpDeprecationQuickFixesProvider> EP_NAME = ExtensionPointName.create("com.jetbrains.php.deprecationQuickFixesProvider");

  /**
   * Must not return null; an empty collection offers nothing for this use.
   */
  @NotNull Collection<? extends LocalQuickFix> createFixes(@NotNull PsiElement deprecatedReference, @NotNull PhpNamedElement deprecatedElement);
}
