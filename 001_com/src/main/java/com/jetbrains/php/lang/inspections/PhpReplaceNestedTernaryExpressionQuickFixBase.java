/*
 * Base for quick fixes that replace a nested ternary expression with text built by a subclass for
 * a given associativity. Subclasses supply the new text and the associativity name. The same text
 * drives both the action label and the replacement, and the static helpers assemble pieces of that
 * text. A null text keeps the generic label and makes invoke a no-op.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.Presentation;
import com.intellij.modcommand.PsiUpdateModCommandAction;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.TernaryExpression;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpReplaceNestedTernaryExpressionQuickFixBase extends PsiUpdateModCommandAction<TernaryExpression> {

  protected PhpReplaceNestedTernaryExpressionQuickFixBase(@NotNull TernaryExpression element) {
    super(element);
  }

  @Override
  protected @Nullable Presentation getPresentation(@NotNull ActionContext context, @NotNull TernaryExpression element) {
    String text = getAssociativeTernaryExpressionText(element);
    if (text != null) {
      // Tabs and newlines are removed and the text is cut to 25 characters with an ellipsis, so a
      // long multi-line rewrite still fits in a one-line label.
      return Presentation.of(PhpBundle.message("replace.with.0", StringUtil.first(text.replaceAll("[\t\n]", ""), 25, true)));
    }
    return Presentation.of(getFamilyName());
  }

  @Override
  protected void invoke(@NotNull ActionContext context, @NotNull TernaryExpression expression, @NotNull ModPsiUpdater updater) {
    String newExpressionText = getAssociativeTernaryExpressionText(expression);
    if (newExpressionText == null) return;

    // The new text is parsed back as a TernaryExpression and replaces the original node in place.
    expression.replace(PhpPsiElementFactory.createPhpPsiFromText(expression.getProject(), TernaryExpression.class, newExpressionText));
  }

  /**
   * Null means no rewrite applies, which falls back to the family name and leaves the code
   * unchanged.
   */
  protected abstract @Nullable String getAssociativeTernaryExpressionText(TernaryExpression expression);

  @Nls(capitalization = Nls.Capitalization.Sentence)
  @NotNull
  @Override
  public String getFamilyName() {
    // The family name embeds the subclass's associativity text.
    return PhpBundle.message("quickfix.replace.nested.ternary.expression", getAssociativity());
  }

  protected abstract @NotNull String getAssociativity();

  /** Whether the ternary has its condition, its false branch and, unless it is short (?:), its true branch. */
  protected static boolean isComplete(@NotNull TernaryExpression expression) {
    return expression.getCondition() != null && expression.getFalseVariant() != null && (expression.isShort() || expression.getTrueVariant() != null);
  }

  /** The condition and the true branch with the operators that follow them: "a ? b : " or "a ?: ". */
  protected static @NotNull String firstPart(@NotNull TernaryExpression expression) {
    // Relies on isComplete having held, since it reads the condition here, and secondPart reads
    // the true branch, without null checks.
    return expression.getCondition().getText() + secondPart(expression);
  }

  /** The operators after the condition with the true branch between them: " ? b : " or " ?: ". */
  protected static @NotNull String secondPart(@NotNull TernaryExpression expression) {
    return expression.isShort() ? " ?: " : " ? " + expression.getTrueVariant().getText() + " : ";
  }
}
