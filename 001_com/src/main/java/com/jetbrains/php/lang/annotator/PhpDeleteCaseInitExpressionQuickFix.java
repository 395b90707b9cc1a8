package com.jetbrains.php.lang.annotator;

import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandAction;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpEnumCase;

import org.jetbrains.annotations.NotNull;

/**
 * Removes the value of a case of a pure enum: "case A = 1;" becomes "case A;".
 */
public class PhpDeleteCaseInitExpressionQuickFix extends PsiUpdateModCommandAction<PhpEnumCase> {
  public PhpDeleteCaseInitExpressionQuickFix(@NotNull PhpEnumCase enumCase) {
    super(enumCase);
  }

  @Override
  public @NotNull String getFamilyName() {
    return PhpBundle.message("quick.fix.delete", "case value");
  }

  @Override
  protected void invoke(@NotNull ActionContext context, @NotNull PhpEnumCase enumCase, @NotNull ModPsiUpdater updater) {
    PsiElement expression = enumCase.getExpression();
    // A case without a value is already pure.
    if (expression == null) return;
    // White space is skipped, so in "case A = 1" this finds "=" and then "A".
    PsiElement assignment = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(expression, true);
    PsiElement name = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(assignment, true);
    // The range is deleted only when "=" directly precedes the value and something precedes "=";
    // otherwise only the value itself goes.
    if (PhpPsiUtil.isOfType(assignment, PhpTokenTypes.opASGN) && name != null) {
      // from just after the case's name to the end of the value, with the white space before "="
      expression.getParent().deleteChildRange(name.getNextSibling(), expression);
    }
    else {
      expression.delete();
    }
  }
}
