/*
 * PSI node for one arm of a match expression, split at its "=>" token. Expression children that
 * start at or after the arrow's end belong to the body, and earlier ones are conditions. Both
 * getters walk the same child list and use isAfterArrow for the split.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpMatchArm;
import java.util.ArrayList;
import java.util.List;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An arm of a match: its conditions, "=>" and the expression it gives ("1, 2 => 'low'").
 */
public class PhpMatchArmImpl extends PhpPsiElementImpl implements PhpMatchArm {
  public PhpMatchArmImpl(ASTNode node) {
    super(node);
  }

  /** The expressions before "=>". */
  @Override
  public @NotNull List<PhpExpression> getConditions() {
    List<PhpExpression> conditions = new ArrayList<>();
    // Children come in source order, so the first one past the arrow ends the conditions. With no
    // arrow, isAfterArrow is always false and every expression counts as a condition.
    for (PhpExpression expression : PsiTreeUtil.getChildrenOfTypeAsList(this, PhpExpression.class)) {
      if (isAfterArrow(expression)) break;
      conditions.add(expression);
    }
    return conditions;
  }

  /** The expression after "=>". */
  @Override
  public @Nullable PhpExpression getBodyExpression() {
    // Only the first expression past the arrow is returned. The result is null when there is no
    // arrow or nothing follows it.
    for (PhpExpression expression : PsiTreeUtil.getChildrenOfTypeAsList(this, PhpExpression.class)) {
      if (isAfterArrow(expression)) return expression;
    }
    return null;
  }

  private boolean isAfterArrow(@NotNull PsiElement child) {
    // The arrow is looked up on each call. Example: in "1, 2 => 'low'" only 'low' starts at or
    // after the arrow's end offset.
    ASTNode arrow = getNode().findChildByType(PhpTokenTypes.opHASH_ARRAY);
    return arrow != null && child.getTextRange().getStartOffset() >= arrow.getTextRange().getEndOffset();
  }
}
