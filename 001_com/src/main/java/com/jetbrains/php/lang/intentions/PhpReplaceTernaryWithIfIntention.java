/*
 * Rewrites the statement around a ternary expression into an if/else whose branches repeat that
 * whole statement. The true variant takes the ternary's place in the if branch and the false
 * variant in the else branch. getPresentation offers it only when the enclosing statement is
 * neither a block nor one starting with const. invoke then builds the replacement text and swaps
 * it in.
 */
package com.jetbrains.php.lang.intentions;

import com.intellij.codeInspection.util.IntentionName;
import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.Presentation;
import com.intellij.modcommand.PsiUpdateModCommandAction;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.If;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.TernaryExpression;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpReplaceTernaryWithIfIntention extends PsiUpdateModCommandAction<TernaryExpression>  {
  public PhpReplaceTernaryWithIfIntention() {
    super(TernaryExpression.class);
  }

  @Override
  protected void invoke(@NotNull ActionContext context, @NotNull TernaryExpression ternaryExpression, @NotNull ModPsiUpdater updater) {
    final PsiElement trueVariant = ternaryExpression.getTrueVariant();
    final PsiElement falseVariant = ternaryExpression.getFalseVariant();
    final PsiElement condition = ternaryExpression.getCondition();
    // Without any of the three parts the replacement cannot be built, so nothing is changed.
    if (trueVariant == null || falseVariant == null || condition == null) return;
    final PsiElement currentStatement = PhpPsiUtil.getParentOfClass(ternaryExpression, Statement.class);
    if (currentStatement == null) return;

    // Text between statement and ternary expression
    final int statementStart = currentStatement.getTextOffset();
    // Offsets are made relative to the enclosing statement so they index into its text; for $a =
    // $c ? 1 : 2; the ternary starts at 5 and ends at 15, leaving prefix "$a = " and suffix ";".
    final int ternaryStart = ternaryExpression.getTextOffset() - statementStart;
    final int ternaryLength = ternaryExpression.getTextLength();
    final String statementText = currentStatement.getText();

    final int ternaryEnd = ternaryStart + ternaryLength;

    // The statement text is written twice, giving if ($c) { $a = 1; } else {$a = 2;} for that
    // example.
    String arg = "if (" + condition.getText() + ") { " + statementText.substring(0, ternaryStart) + trueVariant.getText() +
                 statementText.substring(ternaryEnd);
    arg += " } else {" + statementText.substring(0, ternaryStart) + falseVariant.getText() + statementText.substring(ternaryEnd) + "}";


    // Only the first If parsed from the text is used; if none is produced the statement is left as
    // it was.
    final PsiElement newElement = PhpPsiElementFactory.createFirstFromText(context.project(), If.class, arg);
    if (newElement != null) {
      currentStatement.replace(newElement);
    }
  }

  @Override
  protected @Nullable Presentation getPresentation(@NotNull ActionContext context, @NotNull TernaryExpression ternaryExpression) {
    if (!PhpWorkaroundUtil.isIntentionAvailable(ternaryExpression)) {
      return null;
    }

    Statement statement = PhpPsiUtil.getParentOfClass(ternaryExpression, Statement.class);
    if (statement == null || statement instanceof GroupStatement || PhpPsiUtil.isOfType(statement.getFirstChild(), PhpTokenTypes.kwCONST)) {
      return null;
    }

    return Presentation.of(getTitle()); 
  }

  @Override
  public @NotNull String getFamilyName() {
    return PhpBundle.message("replace.ternary.expression.with.if.clause");
  }

  @IntentionName
  public static String getTitle() {
    return PhpBundle.message("intention.replace.ternary.expression.with.if");
  }
}
