/*
 * Checks class property names against a lower camel-case convention. By default a name must be 4
 * to 16 characters long, with a lowercase first letter followed by letters and digits. Only
 * non-constant fields are checked here, because constant fields belong to the constant inspection
 * and its uppercase rule.
 */
package com.jetbrains.php.lang.inspections.codeStyle.namingConvention;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public final class PhpPropertyNamingConventionInspection extends PhpBaseNamingConvention {

  @Override
  protected int getDefaultMaxLength() {
    return 16;
  }

  @Override
  protected String getDefaultRegex() {
    // For example, "userName" passes and "user_name" fails on the underscore.
    return "[a-z][A-Za-z\\d]*";
  }

  @Override
  protected int getDefaultMinLength() {
    return 4;
  }

  @Override
  protected String getElementDescription() {
    return PhpBundle.message("inspection.naming.convention.element.description.property");
  }

  @Override
  @NotNull
  public PsiElementVisitor buildVisitor(final @NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpField(Field field) {
        if (!field.isConstant()) {
          checkElement(field, holder);
        }
        super.visitPhpField(field);
      }
    };
  }
}
