// Stand-in for the platform's BreadcrumbsProvider: tells which elements of a language show in the editor's
// breadcrumbs (and sticky lines), and their text and tooltip.
package com.intellij.ui.breadcrumbs;

import com.intellij.lang.Language;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

public interface BreadcrumbsProvider {
  ExtensionPointName<BreadcrumbsProvider> EP_NAME = ExtensionPointName.create("com.intellij.breadcrumbsInfoProvider");

  Language[] getLanguages();

  boolean acceptElement(@NotNull PsiElement element);

  default boolean acceptStickyElement(@NotNull PsiElement element) {
    return acceptElement(element);
  }

  @NotNull String getElementInfo(@NotNull PsiElement element);

  default String getElementTooltip(@NotNull PsiElement element) {
    return null;
  }
}
