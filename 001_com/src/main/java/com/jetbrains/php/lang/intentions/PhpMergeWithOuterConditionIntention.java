/*
 * Reverse entry point for the nested-condition merge: the caret sits on the inner if rather than
 * the outer one. It finds the nearest enclosing control statement and accepts the pair only when
 * this if is that statement's sole body. Presentation and the rewrite itself are inherited
 * unchanged.
 */
package com.jetbrains.php.lang.intentions;

import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ControlStatement;
import com.jetbrains.php.lang.psi.elements.If;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public final class PhpMergeWithOuterConditionIntention extends PhpMergeNestedConditionIntention {
  @Override
  @NotNull
  protected Pair<? extends ControlStatement, If> getOuterAndInnerConditionsToMerge(@NotNull final PsiElement position) {
    final If currentIf = ObjectUtils.tryCast(position.getParent(), If.class);
    if (currentIf == null) {
      return NULL_PAIR;
    }

    // The search upward is bounded by PhpScopeHolder, so a control statement outside an enclosing
    // scope holder is not paired with this if.
    ControlStatement parentStatement = PhpPsiUtil.getParentByCondition(currentIf, ControlStatement.INSTANCEOF, PhpScopeHolder.INSTANCE_OF);

    // The identity comparison rejects an if that merely sits somewhere inside the parent's body
    // among other statements.
    return parentStatement != null && getInnerOnlyIf(parentStatement.getStatement()) == currentIf
           ? Pair.create(parentStatement, currentIf)
           : NULL_PAIR;
  }

  @Override
  @Nls(capitalization = Nls.Capitalization.Sentence)
  @NotNull
  public String getFamilyName() {
    return getNameText();
  }

  @Nls
  public static String getNameText() {
    return PhpBundle.message("intention.merge.condition.with.outer");
  }
}
