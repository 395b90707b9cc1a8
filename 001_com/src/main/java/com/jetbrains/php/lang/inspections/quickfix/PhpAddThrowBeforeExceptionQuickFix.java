/*
 * Turns an expression statement that only builds an exception into a throw statement. When the
 * flagged element is the `match` keyword of a match expression, the whole match is used. The fix
 * acts only if that expression sits alone in a single statement. It parses the template `throw new
 * Exception;`, puts a copy of the expression in place of the template's argument, and swaps the
 * original statement for the template's statement.
 */
package com.jetbrains.php.lang.inspections.quickfix;

import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.inspections.PhpExpressionResultUnusedInspection;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.PhpMatchExpression;
import com.jetbrains.php.lang.psi.elements.PhpThrowExpression;
import com.jetbrains.php.lang.psi.elements.Statement;

import org.jetbrains.annotations.NotNull;

public class PhpAddThrowBeforeExceptionQuickFix extends PhpQuickFixBase {

  /**
   * A single shared instance is used; the fix holds no state.
   */
  public static final PhpAddThrowBeforeExceptionQuickFix INSTANCE = new PhpAddThrowBeforeExceptionQuickFix();

  @Override
  @IntentionFamilyName
  @NotNull
  public String getFamilyName() {
    return PhpBundle.message("add.throw.before.exception");
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    PsiElement psiElement = descriptor.getPsiElement();
    PsiElement expression = psiElement;
    // The keyword text is compared case-insensitively, since PHP keywords are case-insensitive.
    if (psiElement.getParent() instanceof PhpMatchExpression && "match".equalsIgnoreCase(psiElement.getText())) {
      expression = psiElement.getParent();
    }

    // When the expression is not the sole content of a statement, the fix does nothing.
    if (!PhpExpressionResultUnusedInspection.isInsideSingleStatement(expression)) {
      return;
    }

    Statement statement = ObjectUtils.tryCast(expression.getParent(), Statement.class);
    assert statement != null;

    PhpThrowExpression throwExpression = PhpPsiElementFactory.createFromText(project, PhpThrowExpression.class, "<?php throw new Exception;");
    assert throwExpression != null && throwExpression.getArgument() != null;
    // A copy is inserted, so the original stays in place until its statement is replaced; e.g.
    // `new FooException($m);` becomes `throw new FooException($m);`.
    throwExpression.getArgument().replace(expression.copy());

    // The template throw's parent is its statement, which replaces the original statement as a
    // whole.
    statement.replace(throwExpression.getParent());
  }
}
