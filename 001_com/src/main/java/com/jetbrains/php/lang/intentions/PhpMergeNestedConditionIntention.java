/*
 * Offers to merge an if or elseif whose body is just a nested if into one statement whose
 * condition joins both conditions with &&. getPresentation and invoke both find the pair through
 * getOuterAndInnerConditionsToMerge, which subclasses override to start from a different caret
 * position. The action is shown only when neither if has else branches, or when the outer elseif
 * is the last branch. invoke builds the combined condition from source text, strips parentheses it
 * added that are not needed, and moves comments sitting directly in the outer body in front of the
 * outer statement. It then swaps in the new condition and the inner body.
 */
package com.jetbrains.php.lang.intentions;

import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.Presentation;
import com.intellij.modcommand.PsiUpdateModCommandAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.inspections.codeStyle.PhpUnnecessaryParenthesesInspection;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.ControlStatement;
import com.jetbrains.php.lang.psi.elements.ElseIf;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.If;
import com.jetbrains.php.lang.psi.elements.ParenthesizedExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Statement;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpMergeNestedConditionIntention extends PsiUpdateModCommandAction<PsiElement> {
  @Nls @NotNull
  public static final String NAME = PhpBundle.message("merge.nested.conditions");

  /**
   * Shared "nothing to merge" result: callers test pair.first or pair.second for null instead of
   * receiving a null Pair.
   */
  protected static final Pair<If, If> NULL_PAIR = Pair.create(null, null);

  public PhpMergeNestedConditionIntention() {
    super(PsiElement.class);
  }

  @Nullable
  @Override
  protected Presentation getPresentation(@NotNull final ActionContext context, @NotNull final PsiElement element) {
    // Merging is only sound when no else path exists. An outer If must have no elseif or else. An
    // outer ElseIf must have no sibling after it. The inner If must have no else branches either,
    // and a null inner If fails that check too.
    Pair<? extends ControlStatement, If> pair = getOuterAndInnerConditionsToMerge(element);
    ControlStatement controlStatement = pair.first;
    
    if (((controlStatement instanceof If && ifWithoutElseBranches((If)controlStatement)) ||
        (controlStatement instanceof ElseIf && PhpPsiUtil.getNextSiblingIgnoreWhitespace(controlStatement, true) == null)) &&
        ifWithoutElseBranches(pair.second)) {
      return Presentation.of(getFamilyName());
    }
    
    return null;
  }
  
  @NotNull
  protected Pair<? extends ControlStatement, If> getOuterAndInnerConditionsToMerge(@NotNull final PsiElement position) {
    // The element at the caret must be a direct child of the control statement, so a caret deep
    // inside its body does not trigger the merge.
    final ControlStatement currentIf = ObjectUtils.tryCast(position.getParent(), ControlStatement.class);
    if (currentIf == null) {
      return NULL_PAIR;
    }

    return Pair.create(currentIf, getInnerOnlyIf(currentIf.getStatement()));
  }

  /**
   * Returns false for null, which lets getPresentation reject a missing inner if through this same
   * check.
   */
  private static boolean ifWithoutElseBranches(@Nullable final If parentIf) {
    return parentIf != null && parentIf.getElseIfBranches().length == 0 && parentIf.getElseBranch() == null;
  }

  @Nullable
  public static If getInnerOnlyIf(@Nullable PsiElement statement) {
    // Example: for `if ($a) { if ($b) f(); }`, the braced body yields `if ($b) f();` through
    // getOnlyStatement. A bare `if ($a) if ($b) f();` is cast directly.
    if (statement instanceof GroupStatement) {
      return ObjectUtils.tryCast(((GroupStatement)statement).getOnlyStatement(), If.class);
    }

    return ObjectUtils.tryCast(statement, If.class);
  }
  
  protected void invoke(@NotNull final ActionContext context, @NotNull final PsiElement element, @NotNull ModPsiUpdater updater) {
    Pair<? extends ControlStatement, If> pair = getOuterAndInnerConditionsToMerge(element);
    ControlStatement outerIf = pair.first;
    if (outerIf == null) {
      return;
    }
    If innerIf = pair.second;
    if (innerIf == null) {
      return;
    }

    PhpPsiElement condition = outerIf.getCondition();
    if (condition == null) {
      return;
    }
    
    PhpPsiElement innerCondition = innerIf.getCondition();
    if (innerCondition == null) {
      return;
    }

    // Example: outer `$a || $b` and inner `$c` first become `($a || $b) && ($c)`. Then each added
    // pair of parentheses that the unnecessary-parentheses inspection flags is removed.
    PsiElement mergedCondition = createMergedCondition(context.project(), condition, innerCondition);
    Statement innerOnlyIfStatement = innerIf.getStatement();
    if (innerOnlyIfStatement == null) {
      return;
    }

    final Statement outerStatement = outerIf.getStatement();
    if (outerStatement == null) {
      return;
    }

    // Only comments that are direct children of the outer body are collected. They must be copied
    // before that body is replaced, or they would be lost.
    PsiComment[] commentsOutsideInnerIf = PsiTreeUtil.getChildrenOfType(outerStatement, PsiComment.class);
    if (commentsOutsideInnerIf != null) {
      for (PsiComment comment : commentsOutsideInnerIf) {
        outerIf.getParent().addBefore(comment, outerIf);
      }
    }
    // The outer condition is replaced first. Then the whole outer body, braces included, becomes
    // the inner if's body, which drops the inner if itself.
    condition.replace(mergedCondition);
    outerStatement.replace(innerOnlyIfStatement);
  }

  @NotNull
  private static PsiElement createMergedCondition(@NotNull Project project, @NotNull PhpPsiElement condition,
                                                  @NotNull PhpPsiElement innerCondition) {
    // Wrapping both texts in parentheses keeps operator precedence intact whatever the operands
    // contain, before any parentheses are pruned.
    BinaryExpression mergedExpression = PhpPsiElementFactory.createPhpPsiFromText(project,
                                                                                  BinaryExpression.class,
                                                                                  String.format("(%s) && (%s)",
                                                                                                condition.getText(),
                                                                                                innerCondition.getText()));
    // The casts rely on the parsed text `(x) && (y)` having parenthesized operands. A null operand
    // is tolerated by unparenthesizeIfNecessary.
    unparenthesizeIfNecessary(condition, (ParenthesizedExpression)mergedExpression.getLeftOperand());
    unparenthesizeIfNecessary(innerCondition, (ParenthesizedExpression)mergedExpression.getRightOperand());
    return mergedExpression;
  }
  
  private static void unparenthesizeIfNecessary(@NotNull PhpPsiElement originalOperand,
                                                @Nullable ParenthesizedExpression parenthesizedOperand) {
    // Parentheses the user already wrote around the original condition are kept. Only the ones
    // added in createMergedCondition are candidates for removal.
    if (parenthesizedOperand != null &&
        !(originalOperand instanceof ParenthesizedExpression) &&
        PhpUnnecessaryParenthesesInspection.isParensUnnecessary(parenthesizedOperand)) {
      // extract() yields the inner expression, which takes the place of the parenthesized one in
      // the merged expression.
      parenthesizedOperand.replace(parenthesizedOperand.extract());
    }
  }

  @Override
  @Nls(capitalization = Nls.Capitalization.Sentence)
  @NotNull
  public String getFamilyName() {
    return NAME;
  }
}
