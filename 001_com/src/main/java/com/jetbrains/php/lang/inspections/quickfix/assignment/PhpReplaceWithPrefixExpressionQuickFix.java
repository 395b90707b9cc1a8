/*
 * Quick fix that rewrites an assignment expression as a prefix increment or decrement of the same
 * variable. Subclasses supply three things: the assignment's operator type, the element type that
 * counts as "plus", and the operator text shown in the name. The constructor builds the
 * replacement text and the display name once. applyFix later only parses that stored text into a
 * UnaryExpression and swaps it in for the element it is given.
 */
package com.jetbrains.php.lang.inspections.quickfix.assignment;

import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public abstract class PhpReplaceWithPrefixExpressionQuickFix<F extends AssignmentExpression> extends PsiUpdateModCommandQuickFix {
  @Nls
  private final String myName;
  private final String myReplacementExpression;

  /**
   * Calls the abstract hooks while the object is still being built, so subclass implementations
   * must not rely on their own instance fields.
   */
  public PhpReplaceWithPrefixExpressionQuickFix(F assignmentExpr) {
    myReplacementExpression = getReplacementExpressionString(assignmentExpr);
    String sign = getToBeReplacedOperatorText(assignmentExpr);
    myName = PhpBundle.message("quickfix.replace.one.operator.with.another", sign, myReplacementExpression);
  }

  @NotNull
  private String getReplacementExpressionString(@NotNull F assignmentExpr) {
    PhpPsiElement variable = assignmentExpr.getVariable();
    // Precondition: the assignment must have a left-hand variable; its raw text, including any
    // sigil, is reused verbatim.
    assert variable != null;
    String variableName = variable.getText();
    IElementType elementType = getOperatorType(assignmentExpr);

    // Any operator type other than the plus type yields "--". For example, variable text "$i" with
    // the plus type gives "++$i".
    String operator = elementType.equals(getPlusOperatorType()) ? "++" : "--";
    return operator + variableName;
  }

  @NotNull
  public final String getReplacementExpressionString() {
    return myReplacementExpression;
  }

  @NotNull
  protected abstract IElementType getOperatorType(@NotNull F assignment);

  @NotNull
  protected abstract IElementType getPlusOperatorType();

  @NotNull
  @Contract(pure = true)
  protected abstract String getToBeReplacedOperatorText(@NotNull F assignment);

  @Override
  @Nls
  @NotNull
  public String getName() {
    return myName;
  }

  @Override
  protected void applyFix(final @NotNull Project project,
                          final @NotNull PsiElement assignment,
                          final @NotNull ModPsiUpdater updater) {

    // The text was fixed at construction, so the result reflects the variable as it was written
    // when the fix was created.
    final UnaryExpression newExpressionElement = PhpPsiElementFactory.createFromText(project, UnaryExpression.class,
                                                                                   myReplacementExpression);
    assert newExpressionElement != null;
    // Replaces the whole element passed in, not just its operator.
    assignment.replace(newExpressionElement);
  }
}
