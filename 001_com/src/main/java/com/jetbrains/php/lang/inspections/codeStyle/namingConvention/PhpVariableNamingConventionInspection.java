/*
 * Checks variable names where they are declared, using a lowercase snake-case convention. By
 * default a name must be 5 to 16 characters long, with a lowercase first letter followed by
 * lowercase letters, digits and underscores. Superglobals, their aliases and $this are exempt.
 * Plain uses of a variable are never reported, so each variable is judged only at its
 * declarations.
 */
package com.jetbrains.php.lang.inspections.codeStyle.namingConvention;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public final class PhpVariableNamingConventionInspection extends PhpBaseNamingConvention {

  @Override
  protected int getDefaultMaxLength() {
    return 16;
  }

  @Override
  protected String getDefaultRegex() {
    return "[a-z][_a-z\\d]*";
  }

  @Override
  protected int getDefaultMinLength() {
    // With this minimum, a short declared name such as idx is reported as too short.
    return 5;
  }

  @Override
  protected String getElementDescription() {
    return PhpBundle.message("inspection.naming.convention.element.description.variable");
  }

  @Override
  @NotNull
  public PsiElementVisitor buildVisitor(final @NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpVariable(Variable variable) {
        if (!PhpLangUtil.isSuperGlobalAlias(variable.getName()) &&
            !PhpLangUtil.isSuperGlobal(variable.getName()) &&
            !isThisClassReference( variable )   //ignore $this class pointer
            ) {
          // Only declarations are checked, which avoids reporting the same bad name again at every
          // later use.
          if (variable.isDeclaration()) {
            checkElement(variable, holder);
          }
        }
        super.visitPhpVariable(variable);
      }
    };
  }

  public static boolean isThisClassReference(Variable variable) {
    // The comparison ignores case, so any casing of this is exempt.
    return "this".equalsIgnoreCase(variable.getName());
  }

}
