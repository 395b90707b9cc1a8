/*
 * Swaps the left and right operands of a PHP binary expression. getPresentation hides the action
 * in files where PhpWorkaroundUtil reports it unavailable, or when the expression contains parse
 * errors. Otherwise it picks one of three labels by operator kind. invoke performs the swap by
 * replacing each operand with the opposite operand taken from a copy.
 */
package com.jetbrains.php.lang.intentions;

import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.Presentation;
import com.intellij.modcommand.PsiUpdateModCommandAction;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpFlipBinaryExpressionIntention extends PsiUpdateModCommandAction<BinaryExpression> {
  public PhpFlipBinaryExpressionIntention() {
    super(BinaryExpression.class);
  }

  @Override
  public @NotNull String getFamilyName() {
    return getFamilyNameText();
  }

  private static @Nullable BinaryExpression getBinaryExpression(@NotNull PsiElement element) {
    BinaryExpression binaryExpression = PhpPsiUtil.getParentOfClass(element, BinaryExpression.class);

    return binaryExpression == null || PsiTreeUtil.hasErrorElements(binaryExpression)
           ? null
           : binaryExpression;
  }

  @Override
  protected @Nullable Presentation getPresentation(@NotNull ActionContext context, @NotNull BinaryExpression binaryExpression) {

    if (!PhpWorkaroundUtil.isIntentionAvailable(binaryExpression) ||
        PsiTreeUtil.hasErrorElements(binaryExpression)) {
      return null;
    }

    PsiElement operation = binaryExpression.getOperation();
    assert operation != null;
    String operationText = operation.getText();

    IElementType operator = operation.getNode().getElementType();
    // Three label variants exist. One is for commutative short-circuit operators, one for other
    // commutative operators, and one for non-commutative operators, whose meaning may change when
    // flipped. Each label shows the operator text.
    if (PhpLangUtil.isCommutativeOperator(operator)) {
      if (PhpLangUtil.isShortCircuitOperator(operator)) {
        return Presentation.of(PhpBundle.message("intention.flip.binary.expression.text2", operationText));
      }
      return Presentation.of(PhpBundle.message("intention.flip.binary.expression.text1", operationText));
    }
    return Presentation.of(PhpBundle.message("intention.flip.binary.expression.text3", operationText));
  }

  @Override
  protected void invoke(@NotNull ActionContext context, @NotNull BinaryExpression binaryExpression, @NotNull ModPsiUpdater updater) {
    PsiElement leftOperand = binaryExpression.getLeftOperand();
    assert leftOperand != null;
    PsiElement rightOperand = binaryExpression.getRightOperand();
    assert rightOperand != null;

    // The copy keeps both original operands intact. After the first replace, the original left
    // operand is gone. Reading the left operand from the copy therefore still yields its old
    // content when it is moved into the right position.
    BinaryExpression copyOfBinaryExpression = (BinaryExpression)binaryExpression.copy();
    leftOperand.replace(Objects.requireNonNull(copyOfBinaryExpression.getRightOperand()));
    rightOperand.replace(Objects.requireNonNull(copyOfBinaryExpression.getLeftOperand()));
  }

  private static @IntentionFamilyName String getFamilyNameText() {
    return PhpBundle.message("intention.flip.binary.expression.family.name");
  }
}
