/*
 * Supplies PHP breadcrumbs: it chooses which elements become crumbs or sticky lines, builds each
 * crumb's label and picks its tooltip.
 */
package com.jetbrains.php.lang.psi;

import com.intellij.lang.Language;
import com.intellij.psi.PsiElement;
import com.intellij.ui.breadcrumbs.BreadcrumbsProvider;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;

import org.jetbrains.annotations.NotNull;

public final class PhpBreadcrumbsInfoProvider implements BreadcrumbsProvider {
  Language[] ourLanguages = new Language[]{PhpLanguage.INSTANCE};

  @Override
  public Language[] getLanguages() {
    return ourLanguages;
  }

  @Override
  public boolean acceptElement(@NotNull PsiElement e) {
    // Namespaces are shown as crumbs but are left out of the sticky elements accepted below.
    return e instanceof PhpClass || e instanceof Function || e instanceof PhpNamespace;
  }

  @Override
  public boolean acceptStickyElement(@NotNull PsiElement e) {
    return e instanceof PhpClass || e instanceof Function;
  }

  @NotNull
  @Override
  public String getElementInfo(@NotNull PsiElement element) {
    if (element instanceof PhpNamedElement e) {
      StringBuilder builder = new StringBuilder();
      // A namespace is labelled by its fully qualified name, while every other named element uses
      // its short name.
      builder.append(e instanceof PhpNamespace ? e.getFQN() : e.getName());

      if (e instanceof Function) {
        if (((Function) e).isClosure()) {
          // A closure gets "λ" after its name and then "()", while a named function "foo" simply
          // becomes "foo()".
          builder.append("λ");
        }
        builder.append("()");
      }
      // An anonymous class gets "class@anonymous" appended after whatever its name is.
      if (e instanceof PhpClass && ((PhpClass) e).isAnonymous()) {
        builder.append("class@anonymous");
      }
      return builder.toString();
    }
    // Elements that are not PhpNamedElement fall back to their own toString.
    return element.toString();
  }

  @Override
  public String getElementTooltip(@NotNull PsiElement e) {
    if (e instanceof PhpClass) {
      // Trait is tested before interface, and any other class is reported as "Class".
      return ((PhpClass) e).isTrait() ? "Trait" : (((PhpClass) e).isInterface() ? "Interface" : "Class");
    }
    else if (e instanceof Function && ((Function) e).isClosure()) {
      return PhpBundle.message("anonymous.function");
    }
    return e.toString();
  }
}
