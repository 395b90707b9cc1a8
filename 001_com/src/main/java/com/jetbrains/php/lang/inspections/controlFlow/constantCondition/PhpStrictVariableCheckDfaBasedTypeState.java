package com.jetbrains.php.lang.inspections.controlFlow.constantCondition;

import com.jetbrains.php.codeInsight.typeInference.PhpDfaBasedTypeState;
import com.jetbrains.php.lang.PhpLangUtil;

import org.jetbrains.annotations.NotNull;

/**
 * A strict comparison with a variable ($a === $b, or !== when negated). It also answers for the plain comparisons how
 * an ordering of the same two values (a range check against the same variable) covers or excludes them.
 */
public class PhpStrictVariableCheckDfaBasedTypeState extends PhpVariableCheckDfaBasedTypeState {
  public PhpStrictVariableCheckDfaBasedTypeState(@NotNull PhpStateArgumentInfo argumentInfo, boolean negatedCheck) {
    super(argumentInfo, negatedCheck);
  }

  /**
   * Whether an ordering against the same variable answers the comparison: $a >= $b or $a <= $b holds whenever $a == $b,
   * and $a > $b or $a < $b holds whenever $a != $b.
   */
  public static boolean isCoveredByRangeCheck(@NotNull PhpVariableCheckDfaBasedTypeState check, @NotNull PhpDfaBasedTypeState state) {
    if (!(state instanceof PhpRangeCheckDfaBasedTypeState.PhpVariableRangeCheckDfaBasedTypeState rangeCheck) ||
        !PhpLangUtil.equalsVariableNames(check.myVariableName, rangeCheck.myVariableName)) {
      return false;
    }
    PhpRangeCheckDfaBasedTypeState.Operand operand = rangeCheck.getOperand();
    boolean strictOrdering = operand == PhpRangeCheckDfaBasedTypeState.Operand.GREATER || operand == PhpRangeCheckDfaBasedTypeState.Operand.LOWER;
    // The comparison $a === $b is answered by >= or <=, and !== is answered by > or <. So a
    // negated check needs a strict ordering.
    return check.myNegatedCheck == strictOrdering;
  }

  /** Whether an ordering against the same variable rules the equality out: $a > $b or $a < $b means $a != $b. */
  public static boolean isExcludedByRangeCheck(@NotNull PhpVariableCheckDfaBasedTypeState check, @NotNull PhpDfaBasedTypeState state) {
    // A negated check ($a !== $b) is never ruled out here; only === is, and only by > or <.
    if (check.myNegatedCheck ||
        !(state instanceof PhpRangeCheckDfaBasedTypeState.PhpVariableRangeCheckDfaBasedTypeState rangeCheck) ||
        !PhpLangUtil.equalsVariableNames(check.myVariableName, rangeCheck.myVariableName)) {
      return false;
    }
    PhpRangeCheckDfaBasedTypeState.Operand operand = rangeCheck.getOperand();
    return operand == PhpRangeCheckDfaBasedTypeState.Operand.GREATER || operand == PhpRangeCheckDfaBasedTypeState.Operand.LOWER;
  }
}
