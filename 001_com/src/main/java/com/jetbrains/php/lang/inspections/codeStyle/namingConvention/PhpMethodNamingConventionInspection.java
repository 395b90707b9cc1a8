/*
 * Checks method names against a lower camel-case convention. By default a name must be 4 to 16
 * characters long, with a lowercase first letter followed by letters and digits and no
 * underscores. Methods that PhpLangUtil reports as magic are excluded.
 */
package com.jetbrains.php.lang.inspections.codeStyle.namingConvention;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public final class PhpMethodNamingConventionInspection extends PhpBaseNamingConvention {

  public static final int DEFAULT_MAX_LENGTH = 16;

  @Override
  protected int getDefaultMaxLength() {
    return DEFAULT_MAX_LENGTH;
  }

  @Override
  protected String getDefaultRegex() {
    return "[a-z][A-Za-z\\d]*";
  }

  @Override
  protected int getDefaultMinLength() {
    return 4;
  }

  @Override
  protected String getElementDescription() {
    return PhpBundle.message("inspection.naming.convention.element.description.method");
  }

  @Override
  @NotNull
  public PsiElementVisitor buildVisitor(final @NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {

      @Override
      public void visitPhpMethod(Method method) {
        // PHP magic method names begin with two underscores, which the regex's first character
        // rejects, so without this exclusion every one of them would be reported.
        if (!PhpLangUtil.isMagicMethod(method.getName())) {
          checkElement(method, holder);
        }

        super.visitPhpMethod(method);
      }

    };
  }

}
