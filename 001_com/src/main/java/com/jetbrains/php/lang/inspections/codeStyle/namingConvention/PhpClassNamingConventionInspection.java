/*
 * Reports PHP class names that break the class convention. By default a name must be 4 to 16
 * characters long and start with an uppercase letter followed only by letters and digits. The
 * visitor passes every non-anonymous class to the shared checkElement.
 */
package com.jetbrains.php.lang.inspections.codeStyle.namingConvention;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public final class PhpClassNamingConventionInspection extends PhpBaseNamingConvention {

  public static final int DEFAULT_MIN_LONG = 4;
  public static final int DEFAULT_MAX_LONG = 16;

  @Override
  @NotNull
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpClass(PhpClass clazz) {
        super.visitPhpClass(clazz);
        // Anonymous classes are skipped, so only declared class names are checked.
        if (clazz.isAnonymous()) return;
        checkElement(clazz, holder);
      }
    };
  }

  protected int getDefaultMaxLength() {
    return DEFAULT_MAX_LONG;
  }

  protected String getDefaultRegex() {
    // For example, "Http_Client" fails on the underscore, while "HttpClient" passes.
    return "[A-Z][A-Za-z\\d]*";
  }

  protected int getDefaultMinLength() {
    return DEFAULT_MIN_LONG;
  }

  protected String getElementDescription() {
    return PhpBundle.message("inspection.naming.convention.element.description.class");
  }

}
