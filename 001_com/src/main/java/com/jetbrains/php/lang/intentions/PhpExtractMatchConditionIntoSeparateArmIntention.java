/*
 * Splits one condition out of a multi-condition PHP match arm into its own arm with a copy of the
 * same body. isElementApplicable offers the action only when the caret element lies inside the
 * span from the first to the last condition. invoke climbs from the caret element to the arm's
 * direct child, then finds the commas on either side. getConditionBetween takes the condition
 * between them. The condition and one adjoining comma are deleted, and insertNewMatchArm places
 * the new arm and moves the caret onto it.
 */
package com.jetbrains.php.lang.intentions;

import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpDefaultMatchArm;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpMatchArm;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpExtractMatchConditionIntoSeparateArmIntention extends PsiUpdateModCommandAction<PsiElement> {
  PhpExtractMatchConditionIntoSeparateArmIntention() {
    super(PsiElement.class);
  }

  @Override
  public @NotNull String getFamilyName() {
    return PhpBundle.message("intention.family.name.split.into.two.separate.match.arms");
  }

  @Override
  protected boolean isElementApplicable(@NotNull PsiElement element, @NotNull ActionContext context) {
    PhpMatchArm matchArm = PhpPsiUtil.getParentOfClass(element, PhpMatchArm.class);
    // An arm without a body cannot be copied into a new arm, so it is rejected here. invoke later
    // asserts that the body is present.
    if (matchArm == null || matchArm.getBodyExpression() == null) return false;
    List<@NotNull PhpExpression> conditions = matchArm.getConditions();
    // A plain arm needs at least two conditions to split. A default arm may split off its only
    // condition, because the default arm still remains afterwards. Any arm with no conditions is
    // rejected.
    if (conditions.size() <= 1 && (conditions.isEmpty() || !(matchArm instanceof PhpDefaultMatchArm))) return false;

    PhpExpression firstCondition = ContainerUtil.getFirstItem(conditions);
    PhpExpression lastCondition = ContainerUtil.getLastItem(conditions);
    if (firstCondition == null) return false;

    // The range runs from the start of the first condition to the end of the last one, so the
    // commas between conditions count as inside. For `1, 2 => x`, a caret on the comma is
    // accepted, but a caret on `x` is not.
    TextRange conditionsRange = TextRange.create(
      firstCondition.getTextRange().getStartOffset(),
      lastCondition.getTextRange().getEndOffset()
    );

    return conditionsRange.contains(element.getTextRange());
  }

  /**
   * Searches the element's siblings in the requested direction for a comma. When looking right, an
   * element that is itself a comma starting exactly at the caret offset counts as the right comma.
   * This handles a caret sitting just after a condition.
   */
  private static @Nullable PsiElement getComma(int offset, @NotNull PsiElement element, boolean left) {
    if (PhpPsiUtil.isOfType(element, PhpTokenTypes.opCOMMA) && offset == element.getTextRange().getStartOffset() && !left) {
      return element;
    }
    return left
           ? PhpPsiUtil.getPrevSiblingByCondition(element, sibling -> PhpPsiUtil.isOfType(sibling, PhpTokenTypes.opCOMMA))
           : PhpPsiUtil.getNextSiblingByCondition(element, sibling -> PhpPsiUtil.isOfType(sibling, PhpTokenTypes.opCOMMA));
  }

  @Override
  protected void invoke(@NotNull ActionContext context, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
    PhpMatchArm matchArm = PhpPsiUtil.getParentOfClass(element, PhpMatchArm.class);
    // Climbs to the ancestor-or-self that is a direct child of the arm, so the sibling comma
    // searches run at the level of the condition list.
    PsiElement adjustedElement = PhpPsiUtil.getParentByCondition(element, false, candidate -> candidate.getParent() == matchArm);
    assert adjustedElement != null;

    PsiElement leftComma = getComma(context.offset(), adjustedElement, true);
    PsiElement rightComma = getComma(context.offset(), adjustedElement, false);
    PhpExpression condition = getConditionBetween(leftComma, rightComma);
    assert matchArm != null && condition != null;

    PhpExpression bodyExpression = matchArm.getBodyExpression();
    assert bodyExpression != null;

    // For `1, 2, 3 => x`: a caret on `3` has only a left comma, so `, 3` is deleted. A caret on
    // `2` or `1` deletes the condition together with the following comma, leaving `1, 3` or `2,
    // 3`.
    if (leftComma != null && rightComma == null) {
      matchArm.deleteChildRange(leftComma, condition);
    }
    else {
      matchArm.deleteChildRange(condition, rightComma);
    }

    // The new arm is built from the texts of the condition and the body. The deleted condition
    // element can still supply its text here.
    PhpMatchArm armToInsert = PhpPsiElementFactory.createMatchArm(context.project(), condition.getText(), bodyExpression.getText());
    PsiElement newArm = insertNewMatchArm(context.project(), matchArm, armToInsert);

    updater.moveCaretTo(newArm);
  }

  private static @NotNull PsiElement insertNewMatchArm(@NotNull Project project, PhpMatchArm matchArm, PhpMatchArm newMatchArm) {
    PsiElement matchExpression = matchArm.getParent();
    // A split default arm gets the new arm placed before it. The new arm goes after the previous
    // arm, or directly in front of the default arm when no arm precedes it.
    if (matchArm instanceof PhpDefaultMatchArm) {
      PsiElement prevArm = PhpPsiUtil.getPrevSiblingByCondition(matchArm, PhpMatchArm.class::isInstance);
      if (prevArm != null) {
        PsiElement anchor = matchExpression.addAfter(PhpPsiElementFactory.createComma(project), prevArm);
        return matchExpression.addAfter(newMatchArm, anchor);
      }
      else {
        PsiElement comma = matchExpression.addBefore(PhpPsiElementFactory.createComma(project), matchArm);
        return matchExpression.addBefore(newMatchArm, comma);
      }
    }
    else {
      // A plain arm gets the new arm, with a separating comma, directly after it.
      PsiElement anchor = matchExpression.addAfter(PhpPsiElementFactory.createComma(project), matchArm);
      return matchExpression.addAfter(newMatchArm, anchor);
    }
  }

  private static @Nullable PhpExpression getConditionBetween(@Nullable PsiElement left, @Nullable PsiElement right) {
    assert left != null || right != null;

    // With a left comma, the condition is the first expression after it. Otherwise it is the last
    // expression before the right comma, as in `1, 2` with the caret on `1`.
    return left != null
           ? (PhpExpression)PhpPsiUtil.getNextSiblingByCondition(left, PhpExpression.INSTANCEOF)
           : (PhpExpression)PhpPsiUtil.getPrevSiblingByCondition(right, PhpExpression.INSTANCEOF);
  }
}
