/*
 * An editor action that negates a PHP binary expression by swapping its operator for its partner
 * from a fixed table and adding or removing a `!` around it. Both getPresentation and invoke start
 * from getBinaryExpression, which finds the binary expression at the caret or the one inside an
 * enclosing `!`. invoke first strips an existing `!` or wraps the expression in a new one, then
 * rebuilds the binary expression with the inverted operator through createInvertedExpression. For
 * logical and bitwise and/or operators the operands are inverted as well, recursively, with
 * parentheses added and then dropped where the unnecessary-parentheses check allows.
 */
package com.jetbrains.php.lang.intentions;

import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.Presentation;
import com.intellij.modcommand.PsiUpdateModCommandAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.codeSmell.PhpTernaryExpressionCanBeReplacedWithConditionInspection;
import com.jetbrains.php.lang.inspections.codeStyle.PhpExpressionWithoutClarifyingParenthesesInspection;
import com.jetbrains.php.lang.inspections.codeStyle.PhpUnnecessaryParenthesesInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.ParenthesizedExpression;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpNegateExpressionIntention extends PsiUpdateModCommandAction<PsiElement> {

  public PhpNegateExpressionIntention() {
    super(PsiElement.class);
  }

  @Override
  public @NotNull String getFamilyName() {
    return PhpBundle.message("negate.boolean.expression");
  }

  @Override
  protected @Nullable Presentation getPresentation(@NotNull ActionContext context, @NotNull PsiElement element) {
    // The action is offered only when the operator has a partner in the table, and the label names
    // both sides, e.g. `>` and `<=`.
    BinaryExpression expression = getBinaryExpression(element);
    if (expression == null) return null;
    PsiElement operation = expression.getOperation();
    if (operation == null) return null;
    String op = operation.getText();
    String inverted = getInvertedOperatorText(op);
    if (inverted == null) return null;
    return Presentation.of(PhpBundle.message("intention.name.replace.with", op, inverted));
  }

  @Override
  protected void invoke(@NotNull ActionContext context, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
    BinaryExpression binaryExpression = getBinaryExpression(element);
    if (binaryExpression == null) return;
    // The enclosing `!` is searched for above the outermost parentheses, so `!($a > $b)` is found
    // even though the binary expression's own parent is the parenthesized node.
    final PsiElement topParen = PhpTernaryExpressionCanBeReplacedWithConditionInspection.skipParentParenthesis(binaryExpression);
    final PsiElement parent = topParen.getParent();
    if (parent instanceof UnaryExpression && isNegation((UnaryExpression)parent)) {
      // already negated: drop the existing negation instead of adding another one
      binaryExpression = (BinaryExpression)parent.replace(binaryExpression);
    }
    else {
      final PsiElement negated = createNotUnaryExpression(context.project(), binaryExpression);
      final PsiElement binaryExpressionParent = binaryExpression.getParent();
      // When the binary expression is already parenthesized, the parentheses are replaced as well,
      // so `($a && $b)` becomes `!($a && $b)` and not `(!($a && $b))`.
      final PsiElement replacedNot = binaryExpressionParent instanceof ParenthesizedExpression
                                     ? binaryExpressionParent.replace(negated)
                                     : binaryExpression.replace(negated);
      // replace returns a new subtree, so the binary expression must be found again inside it
      // before its operator can be changed.
      binaryExpression = PsiTreeUtil.findChildOfType(replacedNot, BinaryExpression.class);
    }
    if (binaryExpression == null) return;
    // getPresentation already limited the action to operators from the table, and the assert in
    // createInvertedExpression relies on the inverted operation being non-null.
    final PsiElement invertedOperation = createInvertedOperation(binaryExpression.getOperation());
    final PsiElement replacement = createInvertedExpression(binaryExpression, invertedOperation);
    if (replacement == null) return;
    binaryExpression.replace(replacement);
  }

  private static class Holder {
    /**
     * Pairs are read in both directions. For example, `<` is found as the second item of the `>=`
     * pair and maps back to `>=`.
     */
    private static final Collection<Pair<String, String>> OUR_OPERATORS_PAIRS = List.of(
      Pair.create("||", "&&"),
      Pair.create("and", "or"),
      Pair.create("&", "|"),
      Pair.create("===", "!=="),
      Pair.create("==", "!="),
      Pair.create(">", "<="),
      Pair.create(">=", "<")
    );

    /**
     * Operators whose operands must be inverted along with the operator; comparison operators keep
     * their operands as they are.
     */
    private static final TokenSet LOGICAL_OPS = TokenSet.orSet(PhpTokenTypes.tsLOGICAL_OPS, TokenSet.create(PhpTokenTypes.opBIT_AND, PhpTokenTypes.opBIT_OR));
  }

  /**
   * A binary expression at or above the caret wins. Otherwise a caret on the `!` of `!($a == $b)`
   * yields `$a == $b`, and a `!` over anything else yields null.
   */
  private static BinaryExpression getBinaryExpression(@NotNull PsiElement element) {
    BinaryExpression binaryExpression = PhpPsiUtil.getParentOfClass(element, false, BinaryExpression.class);
    if (binaryExpression != null) return binaryExpression;

    UnaryExpression unaryExpression = PhpPsiUtil.getParentOfClass(element, false, UnaryExpression.class);
    if (unaryExpression == null || !isNegation(unaryExpression)) return null;
    return ObjectUtils.tryCast(PhpPsiUtil.unparenthesize(unaryExpression.getValue()), BinaryExpression.class);
  }

  public static boolean isNegation(UnaryExpression parent) {
    return PhpPsiUtil.isOfType(parent.getOperation(), PhpTokenTypes.opNOT);
  }

  /**
   * Parenthesized input is unwrapped first, and an existing `!` is removed rather than doubled.
   * For `$a == $b` the text `!($a == $b)` keeps its parentheses, while `$x` first gives `!($x)`,
   * whose parentheses are unnecessary, so it is re-created as `!$x`.
   */
  private static @NotNull PsiElement createNotUnaryExpression(@NotNull Project project,
                                                              PsiElement expression) {
    if (expression instanceof ParenthesizedExpression) {
      PsiElement argument = ((ParenthesizedExpression)expression).getArgument();
      return createNotUnaryExpression(project, argument);
    }
    if (expression instanceof UnaryExpression && isNegation((UnaryExpression)expression)) {
      return PhpPsiUtil.unparenthesize(((UnaryExpression)expression).getValue());
    }

    UnaryExpression unaryExpression =
      PhpPsiElementFactory.createPhpPsiFromText(project, UnaryExpression.class, "!(" + expression.getText() + ")");
    if (PhpUnnecessaryParenthesesInspection.isParensUnnecessary((ParenthesizedExpression)unaryExpression.getValue())) {
      unaryExpression =
        PhpPsiElementFactory.createPhpPsiFromText(project, UnaryExpression.class, "!" + expression.getText());
    }
    return unaryExpression;
  }

  /**
   * Example with `||`: for `$a && $b > 1`, the left operand becomes `(!$a)` and the right becomes
   * `($b <= 1)`. The text `(!$a) || ($b <= 1)` is parsed, and the unnecessary parentheses are
   * removed in place. A null operand, as in incomplete code, yields null, so nothing is changed.
   */
  private static @Nullable PsiElement createInvertedExpression(@NotNull BinaryExpression binaryExpression, final PsiElement invertedOperation) {
    PsiElement leftOperand = binaryExpression.getLeftOperand();
    PsiElement rightOperand = binaryExpression.getRightOperand();
    if (Holder.LOGICAL_OPS.contains(binaryExpression.getOperationType())) {
      leftOperand = PhpExpressionWithoutClarifyingParenthesesInspection.wrapInParens(createInvertedExpression(leftOperand));
      rightOperand = PhpExpressionWithoutClarifyingParenthesesInspection.wrapInParens(createInvertedExpression(rightOperand));
    }
    if (leftOperand == null || rightOperand == null) {
      return null;
    }
    assert invertedOperation != null : binaryExpression.getText();
    final String expr = String.format("%s %s %s", leftOperand.getText(), invertedOperation.getText(), rightOperand.getText());
    BinaryExpression result =
      PhpPsiElementFactory.createPhpPsiFromText(binaryExpression.getProject(), BinaryExpression.class, expr);
    unwrapIfNecessary(result.getLeftOperand());
    unwrapIfNecessary(result.getRightOperand());
    return result;
  }

  /**
   * Returns the node that took the operand's place, or the operand itself when its parentheses are
   * needed or it has none.
   */
  public static PsiElement unwrapIfNecessary(PsiElement operand) {
    return operand instanceof ParenthesizedExpression
           && PhpUnnecessaryParenthesesInspection.isParensUnnecessary((ParenthesizedExpression)operand) ?
           operand.replace(((ParenthesizedExpression)operand).extract()) :
           operand;
  }

  /**
   * Checked in order. A binary expression with an invertible operator is rebuilt, the literals
   * true and false are swapped, and anything else, including `$a + $b`, gets a `!` prefix. A null
   * input returns null.
   */
  public static @Nullable PsiElement createInvertedExpression(@Nullable PsiElement e) {
    if (e instanceof ParenthesizedExpression) {
      return createInvertedExpression(((ParenthesizedExpression)e).getArgument());
    }
    if (e instanceof BinaryExpression) {
      PsiElement operation = createInvertedOperation(((BinaryExpression)e).getOperation());
      if (operation != null) {
        return createInvertedExpression((BinaryExpression) e, operation);
      }
    }
    if (PhpLangUtil.isTrue(e)) return PhpPsiElementFactory.createConstantReference(e.getProject(), "false");
    if (PhpLangUtil.isFalse(e)) return PhpPsiElementFactory.createConstantReference(e.getProject(), "true");
    return e != null ? createNotUnaryExpression(e.getProject(), e) : null;
  }

  /**
   * The factory only parses whole expressions, so a throwaway `$a <op> $b` is built and its
   * operator node is taken from it.
   */
  private static @Nullable PsiElement createInvertedOperation(@Nullable PsiElement operationExpression) {
    String invertedOpText = operationExpression != null ? getInvertedOperatorText(operationExpression.getText()) : null;
    if (invertedOpText == null) {
      return null;
    }
    BinaryExpression bin = PhpPsiElementFactory.createPhpPsiFromText(operationExpression.getProject(),
                                                                     BinaryExpression.class,
                                                                     "$a " + invertedOpText + " $b");
    return bin.getOperation();
  }

  /**
   * Returns null for operators absent from the table, e.g. `+`. This null is what hides the action
   * and stops operand inversion.
   */
  private static @Nullable @NlsSafe String getInvertedOperatorText(@NlsSafe final String operationText) {
    Pair<String, String> found = ContainerUtil.find(Holder.OUR_OPERATORS_PAIRS, p -> p.first.equals(operationText) || p.second.equals(operationText));
    if (found == null) {
      return null;
    }
    return found.first.equals(operationText) ? found.second : found.first;
  }
}
