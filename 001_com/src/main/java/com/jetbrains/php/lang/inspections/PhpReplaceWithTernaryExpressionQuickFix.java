/*
 * Quick fix that rewrites the binary expression at or around the element into `isset(L) ? L : R`,
 * built from the operands' text. For example, the operands `$a['k']` and `0` give `isset($a['k'])
 * ? $a['k'] : 0`.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.TernaryExpression;

import org.jetbrains.annotations.NotNull;

public class PhpReplaceWithTernaryExpressionQuickFix extends PsiUpdateModCommandQuickFix {
  /**
   * Holds no state, so a single shared instance serves every registration.
   */
  static final LocalQuickFix INSTANCE = new PhpReplaceWithTernaryExpressionQuickFix();

  @Override
  public @IntentionFamilyName @NotNull String getFamilyName() {
    return PhpBundle.message("intention.family.name.replace.with.ternary.expression");
  }

  @Override
  protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
    // Passing false lets the element itself count as the binary expression, as well as any
    // ancestor.
    BinaryExpression binaryExpression = PhpPsiUtil.getParentOfClass(element, false, BinaryExpression.class);
    if (binaryExpression == null) {
      return;
    }
    PsiElement left = binaryExpression.getLeftOperand();
    PsiElement right = binaryExpression.getRightOperand();
    // An incomplete expression that lacks an operand is left unchanged.
    if (left == null || right == null) {
      return;
    }
    TernaryExpression ternaryExpression =
      PhpPsiElementFactory.createPhpPsiFromText(project, TernaryExpression.class, String.format("isset(%s) ? %s : %s", left.getText(), left.getText(), right.getText()));
    binaryExpression.replace(ternaryExpression);
  }
}
