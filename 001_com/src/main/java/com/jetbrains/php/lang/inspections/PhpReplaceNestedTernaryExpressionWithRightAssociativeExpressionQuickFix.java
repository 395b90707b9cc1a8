package com.jetbrains.php.lang.inspections;

import com.jetbrains.php.lang.psi.elements.TernaryExpression;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Rewrites a ternary nested in the false branch of another with explicit parentheses, in the right-associative reading: the nested ternary in the false branch is put in parentheses.
 */
public final class PhpReplaceNestedTernaryExpressionWithRightAssociativeExpressionQuickFix extends PhpReplaceNestedTernaryExpressionQuickFixBase {
  public PhpReplaceNestedTernaryExpressionWithRightAssociativeExpressionQuickFix(@NotNull TernaryExpression element) {
    super(element);
  }

  @Override
  protected @Nullable String getAssociativeTernaryExpressionText(TernaryExpression expression) {
    // Returns null, meaning no text, unless the false branch is itself a ternary and both
    // ternaries pass isComplete. The nested ternary's text is copied as written inside the
    // parentheses.
    if (!(expression.getFalseVariant() instanceof TernaryExpression nested) || !isComplete(expression) || !isComplete(nested)) return null;
    // a ? b : (c ? d : e)
    return firstPart(expression) + "(" + nested.getText() + ")";
  }

  @Override
  protected @NotNull String getAssociativity() {
    return "right";
  }
}
