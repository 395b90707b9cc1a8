package com.jetbrains.php.lang.inspections.type;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.codeInsight.dataFlow.PhpConditionDFAnalyzer;
import com.jetbrains.php.lang.psi.elements.Variable;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Tells which variables a condition, taken with a result, leaves with a known truth value: in the true branch of
 * if ($a && !$b), $a is TRUE and $b is FALSE. A variable the condition gives two values is AMBIGUOUS.
 */
public class PhpBooleanConstantValueDfaAnalyzer extends PhpConditionDFAnalyzer<Map<String, PhpBooleanConstantValueDfaAnalyzer.BooleanConstantState>> {
  public enum BooleanConstantState {
    TRUE, FALSE, AMBIGUOUS
  }

  @Override
  public @NotNull Map<String, BooleanConstantState> performDFA(@Nullable PsiElement condition, boolean result) {
    // A bare variable is the base case. It is TRUE where the condition holds and FALSE where it
    // fails. A variable with a null or empty name gets no entry here and goes to the generic
    // handling.
    if (condition instanceof Variable variable && variable.getName() != null && !variable.getName().isEmpty()) {
      return Collections.singletonMap(variable.getName(), result ? BooleanConstantState.TRUE : BooleanConstantState.FALSE);
    }
    return super.performDFA(condition, result);
  }

  /** Both operands of a true conjunction hold; of a false one, only what both sides agree on. */
  @Override
  public @NotNull Map<String, BooleanConstantState> and(@NotNull Map<String, BooleanConstantState> leftOperand,
                                                       @NotNull Map<String, BooleanConstantState> rightOperand,
                                                       boolean result) {
    // For example, a failing $a && $b can come from either side, so {a: FALSE} and {b: FALSE}
    // intersect to nothing.
    return result ? union(leftOperand, rightOperand) : intersection(leftOperand, rightOperand);
  }

  /** Both operands of a false disjunction are false; of a true one, only what both sides agree on holds. */
  @Override
  public @NotNull Map<String, BooleanConstantState> or(@NotNull Map<String, BooleanConstantState> leftOperand,
                                                      @NotNull Map<String, BooleanConstantState> rightOperand,
                                                      boolean result) {
    // For example, a holding $a || $b gives {a: TRUE} and {b: TRUE}, which intersect to nothing,
    // while $a || $a keeps {a: TRUE}.
    return result ? intersection(leftOperand, rightOperand) : union(leftOperand, rightOperand);
  }

  @Override
  public Map<String, BooleanConstantState> getEmpty() {
    // Empty means nothing is known. The map is immutable, so union copies it into a HashMap before
    // adding to it.
    return Collections.emptyMap();
  }

  private static Map<String, BooleanConstantState> union(Map<String, BooleanConstantState> left, Map<String, BooleanConstantState> right) {
    // Neither operand map is changed. A name the two sides give different states becomes
    // AMBIGUOUS: {a: TRUE} with {a: FALSE} gives {a: AMBIGUOUS}.
    Map<String, BooleanConstantState> union = new HashMap<>(left);
    right.forEach((name, state) -> union.merge(name, state, (l, r) -> l == r ? l : BooleanConstantState.AMBIGUOUS));
    return union;
  }

  private static Map<String, BooleanConstantState> intersection(Map<String, BooleanConstantState> left,
                                                                Map<String, BooleanConstantState> right) {
    Map<String, BooleanConstantState> intersection = new HashMap<>();
    left.forEach((name, state) -> {
      // A name is kept only where both maps hold the same state. A name missing from right reads
      // as null and is dropped.
      if (state == right.get(name)) intersection.put(name, state);
    });
    return intersection;
  }
}
