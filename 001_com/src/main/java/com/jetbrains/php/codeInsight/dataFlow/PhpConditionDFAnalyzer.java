/*
 * Derives a data-flow state of type E from a PHP condition that is assumed to evaluate to a given
 * boolean. performDFA walks the condition tree: it flips the expected result under !, unwraps
 * parentheses and assignments, and combines operand states through the subclass's and and or. An
 * equality comparison against true or false becomes an analysis of the other operand, and both
 * operand orders are tried. Subclasses supply the empty state and the combining rules, and they
 * may override the guard hooks to recognise more comparison shapes.
 */
package com.jetbrains.php.codeInsight.dataFlow;

import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpConditionInstruction;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.intentions.PhpNegateExpressionIntention;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.ParenthesizedExpression;
import com.jetbrains.php.lang.psi.elements.TernaryExpression;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.jetbrains.php.lang.lexer.PhpTokenTypes.*;

public abstract class PhpConditionDFAnalyzer<E> extends PhpDFAnalyzer<E> {
  protected static final TokenSet EQUALITY_TOKENS = TokenSet.create(opEQUAL, opIDENTICAL);
  private final TokenSet NOT_EQUALITY_TOKENS = TokenSet.create(opNOT_EQUAL, opNOT_IDENTICAL);
  /**
   * Groups ==, ===, != and !==. Only these binary operators reach the guard logic in performDFA.
   */
  private final TokenSet COMPARISON_EQUALITY_OPS = TokenSet.orSet(EQUALITY_TOKENS, NOT_EQUALITY_TOKENS);

  @NotNull
  @Override
  public E performDFA(@NotNull final PhpConditionInstruction instruction) {
    // The instruction supplies both the condition and the boolean outcome it records for that
    // condition.
    return performDFA(instruction.getCondition(), instruction.getResult());
  }

  @NotNull
  public E performDFA(@Nullable final PsiElement condition, final boolean result) {
    // A null condition yields the empty state, as does any expression shape not handled below.
    if (condition == null) {
      return getEmpty();
    }

    if (condition instanceof UnaryExpression) {
      final PsiElement operation = ((UnaryExpression)condition).getOperation();
      if (operation != null) {
        final IElementType operationType = operation.getNode().getElementType();

        // For !$x assumed true, $x is analysed as false.
        if (operationType == opNOT) {
          return performDFA(((UnaryExpression)condition).getValue_2(), !result);
        }
      }
    }
    else if (condition instanceof BinaryExpression) {
      final IElementType operationType = ((BinaryExpression)condition).getOperationType();

      if (tsAND_OPS.contains(operationType)) {
        // Both operands are analysed with the same expected result. How their two states merge for
        // that result is left to the subclass.
        final E leftOperand = performDFA(((BinaryExpression)condition).getLeftOperand(), result);
        final E rightOperand = performDFA(((BinaryExpression)condition).getRightOperand(), result);

        return and(leftOperand, rightOperand, result);
      }
      else if (tsOR_OPS.contains(operationType)) {
        final E leftOperand = performDFA(((BinaryExpression)condition).getLeftOperand(), result);
        final E rightOperand = performDFA(((BinaryExpression)condition).getRightOperand(), result);

        return or(leftOperand, rightOperand, result);
      }
      else if (COMPARISON_EQUALITY_OPS.contains(operationType)) {
        final PsiElement left = ((BinaryExpression)condition).getLeftOperand();
        final PsiElement right = ((BinaryExpression)condition).getRightOperand();
        // A null answer means neither operand order matched a recognised guard, and control falls
        // through to the empty state.
        final E dfaFromBooleanComparison = tryComputeStateFromConditionalGuard(left, right, operationType, result);

        if (dfaFromBooleanComparison != null) {
          return dfaFromBooleanComparison;
        }
      }
    }
    else if (condition instanceof ParenthesizedExpression) {
      return performDFA(((ParenthesizedExpression)condition).extract(), result);
    }
    else if (condition instanceof TernaryExpression) {
      // The ternary's condition is not inspected. Either branch may have produced the value, so
      // the two branch states are combined with or.
      final E trueVariant = performDFA(((TernaryExpression)condition).getTrueVariant(), result);
      final E falseVariant = performDFA(((TernaryExpression)condition).getFalseVariant(), result);

      return or(trueVariant, falseVariant, result);
    }
    else if (condition instanceof AssignmentExpression) {
      // Only the assigned value is analysed. For example, in if ($a = f()) the state comes from
      // f().
      return performDFA(((AssignmentExpression)condition).getValue_2(), result);
    }

    return getEmpty();
  }

  @Nullable
  public E tryComputeStateFromConditionalGuard(final PsiElement left,
                                               final PsiElement right,
                                               final IElementType operationType,
                                               final boolean result) {
    // Tried first as written, then with the operands swapped, so that true == $x is handled like
    // $x == true.
    final E dfaFromBooleanComparison = computeStateFromConditionalGuard(left, right, operationType, result);
    if (dfaFromBooleanComparison != null) {
      return dfaFromBooleanComparison;
    }

    final E flippedDfaFromBooleanComparison = computeStateFromConditionalGuard(right, left, operationType, result);
    if (flippedDfaFromBooleanComparison != null) {
      return flippedDfaFromBooleanComparison;
    }
    return null;
  }

  @Nullable
  protected E computeStateFromConditionalGuard(final PsiElement left,
                                               final PsiElement right,
                                               final IElementType operationType,
                                               final boolean result) {
    return performDFAFromBooleanComparison(left, right, operationType, result);
  }

  @Nullable
  protected E performDFAFromBooleanComparison(PsiElement left, PsiElement right, IElementType operationType, boolean result) {
    // Loose == and != always qualify. Strict === qualifies only when assumed true, and !== only
    // when assumed false. A failed $x === true leaves $x possibly a truthy non-boolean such as 1,
    // so in other cases both sides must look boolean.
    if (operationType == opEQUAL || operationType == opNOT_EQUAL || (operationType == opIDENTICAL && result) ||
        (operationType == opNOT_IDENTICAL && !result) ||
        isBoolean(left) && isBoolean(right)) {
      final E fromBooleanComparison = doPerformDFAFromBooleanComparison(left, right, operationType, result);

      if (fromBooleanComparison != null) {
        return fromBooleanComparison;
      }
    }
    return null;
  }

  private static boolean isBoolean(final PsiElement element) {
    final PsiElement e = PhpPsiUtil.unparenthesize(element);

    // Counted as boolean-valued: the literals true and false, a negation, or a binary expression
    // with a logical or comparison operator.
    if (e instanceof ConstantReference) {
      return PhpLangUtil.isTrue(e) || PhpLangUtil.isFalse(e);
    }
    else if (e instanceof UnaryExpression && PhpNegateExpressionIntention.isNegation((UnaryExpression)e)) {
      return true;
    }
    else return e instanceof BinaryExpression &&
                (tsLOGICAL_OPS.contains(((BinaryExpression)e).getOperationType()) ||
                 tsCOMPARE_OPS.contains(((BinaryExpression)e).getOperationType()));
  }

  @Nullable
  protected E doPerformDFAFromBooleanComparison(PsiElement left, PsiElement right, IElementType operationType, boolean result) {
    // Only the right side is checked for a literal; the swapped order comes from the caller. For
    // $x != true assumed true, false == true gives false, so $x is analysed as false. For $x ==
    // false assumed true, true != true also gives false.
    if (PhpLangUtil.isTrue(right)) {
      return performDFA(left, EQUALITY_TOKENS.contains(operationType) == result);
    }
    else if (PhpLangUtil.isFalse(right)) {
      return performDFA(left, EQUALITY_TOKENS.contains(operationType) != result);
    }
    return null;
  }

  /**
   * Called with both operand states and the expected result of the whole conjunction.
   */
  @SuppressWarnings("ConstantConditions")
  @NotNull
  public abstract E and(@NotNull E leftOperand, @NotNull E rightOperand, boolean result);

  /**
   * Called with both operand states and the expected result of the whole disjunction; ternary
   * branches are combined here too.
   */
  @SuppressWarnings("ConstantConditions")
  @NotNull
  public abstract E or(@NotNull E leftOperand, @NotNull E rightOperand, boolean result);

  /**
   * The state returned whenever a condition yields no usable information.
   */
  public abstract E getEmpty();
}
