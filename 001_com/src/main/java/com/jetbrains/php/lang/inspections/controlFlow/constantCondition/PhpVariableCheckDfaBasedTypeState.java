/*
 * Models data-flow states recording that a PHP variable, or a simple arithmetic expression over
 * one, was checked, possibly negated, so constant-condition analysis can decide whether one state
 * equals, covers or excludes another. tryToCreateState is the entry point: binary expressions go
 * to createFromArithmeticOperands, which yields modulo or addition range states, and other
 * arguments yield a plain or strict variable-check state. coveredBy and excludedBy first ask the
 * strict class's range-check helpers, then rewrite strict or opposite-polarity states as plain
 * ones and re-ask coverage, and finally fall back to the superclass. The nested modulo states
 * share a left-operand name comparison through PhpModuloState.
 */
package com.jetbrains.php.lang.inspections.controlFlow.constantCondition;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaBasedTypeState;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;

import java.util.Collection;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpVariableCheckDfaBasedTypeState extends PhpDfaBasedTypeState implements PhpVariableBasedTypeState {
  public final String myVariableName;
  public final boolean myNegatedCheck;
  public final @NotNull PhpStateArgumentInfo myArgumentInfo;

  @Override
  public int getCustomHashCode() {
    // All three fields feed the hash, so states differing only in polarity hash differently.
    return Objects.hash(myArgumentInfo, myNegatedCheck, myVariableName);
  }
  
  public PhpVariableCheckDfaBasedTypeState(@NotNull PhpStateArgumentInfo argumentInfo, boolean negatedCheck) {
    // The label passed to the superclass is built from the argument name, e.g. an argument named x
    // gives "COMPARISON WITH $x".
    super("COMPARISON WITH $" + argumentInfo.getArgumentName());
    myNegatedCheck = negatedCheck;
    myVariableName = argumentInfo.getArgumentName();
    myArgumentInfo = argumentInfo;
  }

  @Override
  public boolean coveredBy(Project project, @NotNull PhpDfaBasedTypeState state, boolean global, MultiMap<PhpDfaBasedTypeState, PhpDfaBasedTypeState> skippedStates) {
    // Range-check coverage is tried before any polarity rewriting.
    if (PhpStrictVariableCheckDfaBasedTypeState.isCoveredByRangeCheck(this, state)) {
      return true;
    }
    // Only for a negated check: the strict state is rebuilt as a plain state with the same info
    // and polarity, and coverage is asked again through the three-argument overload.
    if (myNegatedCheck && state instanceof PhpStrictVariableCheckDfaBasedTypeState strictState) {
      return coveredBy(project, new PhpVariableCheckDfaBasedTypeState(strictState.myArgumentInfo, strictState.myNegatedCheck), global);
    }

    return super.coveredBy(project, state, global, skippedStates);
  }

  @Override
  public boolean is(PhpDfaBasedTypeState state) {
    // Beyond the superclass test, two checks are equal when variable names match under
    // PhpLangUtil.equalsVariableNames and polarity matches; the rest of the argument info is not
    // compared.
    return super.is(state) ||
           state instanceof PhpVariableCheckDfaBasedTypeState
           && PhpLangUtil.equalsVariableNames(myVariableName, ((PhpVariableCheckDfaBasedTypeState)state).myVariableName)
           && ((PhpVariableCheckDfaBasedTypeState)state).myNegatedCheck == myNegatedCheck;
  }

  @Override
  public boolean excludedBy(Project project, @NotNull PhpDfaBasedTypeState state, boolean global, MultiMap<PhpDfaBasedTypeState, PhpDfaBasedTypeState> skippedStates) {
    if (PhpStrictVariableCheckDfaBasedTypeState.isExcludedByRangeCheck(this, state)) {
      return true;
    }
    // For opposite polarity, the other state's polarity is flipped and coverage is asked; e.g.
    // this negated $x against a non-negated $x builds a negated $x delegate, and coverage by it
    // means exclusion. If not covered, the later checks still run.
    if (state instanceof PhpVariableCheckDfaBasedTypeState && myNegatedCheck != ((PhpVariableCheckDfaBasedTypeState)state).myNegatedCheck) {
      PhpVariableCheckDfaBasedTypeState delegate = new PhpVariableCheckDfaBasedTypeState(((PhpVariableCheckDfaBasedTypeState)state).myArgumentInfo, !((PhpVariableCheckDfaBasedTypeState)state).myNegatedCheck);
      if (coveredBy(project, delegate, global)) {
        return true;
      }
    }
    // A negated check against a non-negated strict check returns the coverage answer directly,
    // without reaching the superclass.
    if (myNegatedCheck && state instanceof PhpStrictVariableCheckDfaBasedTypeState typeState && !typeState.myNegatedCheck) {
      PhpVariableCheckDfaBasedTypeState delegate = new PhpVariableCheckDfaBasedTypeState(typeState.myArgumentInfo, true);
      return coveredBy(project, delegate, global);
    }
    return super.excludedBy(project, state, global, skippedStates);
  }

  @Override
  public @NotNull String getVariableName() {
    return myVariableName;
  }

  @Override
  public boolean isNegated() {
    return myNegatedCheck;
  }

  @Override
  public Collection<PhpStateArgumentInfo> getInfo(boolean global) {
    // The list holds exactly the one argument info, since the field is non-null.
    return ContainerUtil.createMaybeSingletonList(myArgumentInfo);
  }

  /**
   * Any BinaryExpression takes the arithmetic path and never falls back to a plain check, even
   * when that path returns null; the strict flag is ignored there.
   */
  public static @Nullable PhpDfaBasedTypeState tryToCreateState(PsiElement argument, boolean negatedCheck, boolean strict, boolean global) {
    if (argument instanceof BinaryExpression) {
      return createFromArithmeticOperands((BinaryExpression)argument, negatedCheck, global);
    }
    PhpStateArgumentInfo argumentInfo = PhpStateArgumentInfo.tryCreateInfo(argument, global);
    if (argumentInfo != null) {
      return strict ? new PhpStrictVariableCheckDfaBasedTypeState(argumentInfo,negatedCheck) : new PhpVariableCheckDfaBasedTypeState(argumentInfo, negatedCheck);
    }
    return null;
  }

  private static @Nullable PhpDfaBasedTypeState createFromArithmeticOperands(BinaryExpression argument, boolean negatedCheck, boolean global) {
    PsiElement left = argument.getLeftOperand();
    PsiElement right = argument.getRightOperand();
    IElementType type = argument.getOperationType();

    // Modulo states are built only for non-negated checks; leftInfo may be null when the dividend
    // is not a recognised argument.
    if (!negatedCheck && type == PhpTokenTypes.opREM) {
      PhpStateArgumentInfo leftInfo = PhpStateArgumentInfo.tryCreateInfo(left, global);
      PhpStateArgumentInfo rightInfo = PhpStateArgumentInfo.tryCreateInfo(right, global);
      if (rightInfo != null) {
        // $a % $b < $c
        return new PhpModuloOnVariableState(leftInfo, rightInfo);
      } else if (PhpPsiUtil.isOfType(right, PhpElementTypes.NUMBER)) {
        // $a % 5 < $c
        try {
          // Literal text Integer.parseInt cannot read throws and is caught; control then reaches
          // the generic path below, whose operator test rejects %.
          int value = Integer.parseInt(right.getText());

          // For $a % 5 this gives an upper bound of 4 through the LOWER_EQ, value - 1 constructor.
          return new PhpIntModuloOnVariableState(leftInfo, value);
        } catch (NumberFormatException f) {
          // can't parse value
        }
      }
    }

    // left is reused to hold the numeric literal, preferring the left operand: 5 + $x picks 5, $x
    // - 3 picks 3, and no literal returns null.
    left = isNumber(left) ? left : isNumber(right) ? right : null;
    if (left == null) return null;
    PsiElement varArgument = left == argument.getLeftOperand() ? argument.getRightOperand() : argument.getLeftOperand();
    // With the literal on the left, non-commutative operators are rejected, so 5 - $x gives null
    // while $x - 5 continues.
    if (varArgument != argument.getLeftOperand() && (type == PhpTokenTypes.opMINUS || type == PhpTokenTypes.opDIV || type == PhpTokenTypes.opREM)) return null;
    // StringUtil.parseInt returns the default 0 on unreadable text, and unary minus text such as
    // -3 reads as -3; both 0 and unreadable text end here.
    int number = StringUtil.parseInt(left.getText(), 0);
    if (number == 0) return null;
    var info = PhpStateArgumentInfo.tryCreateInfo(varArgument, global);
    if (info == null) return null;
    // Only + and - survive; * and other operators are rejected after the argument info was built.
    if (type != PhpTokenTypes.opPLUS && type != PhpTokenTypes.opMINUS) return null;
    // The direction is the sign of the effective shift: $x + 3 and $x - -3 give GREATER, $x - 3
    // and $x + -3 give LOWER.
    boolean positiveDiff = (number > 0) == (type == PhpTokenTypes.opPLUS);
    var operand = positiveDiff ? PhpRangeCheckDfaBasedTypeState.Operand.GREATER : PhpRangeCheckDfaBasedTypeState.Operand.LOWER;

    // A negated check stores the inverted operand, while the diff keeps the literal as written, so
    // its sign is not adjusted for the operator.
    return new PhpAdditionOnVariableState(negatedCheck ? operand.invert() : operand, info, number, negatedCheck);
  }

  private static boolean isNumber(PsiElement element) {
    // Accepts a number literal or a unary minus applied directly to one, such as -3; other unary
    // forms are not numbers here.
    return PhpPsiUtil.isOfType(element, PhpElementTypes.NUMBER)
           || element instanceof UnaryExpression
              && PhpPsiUtil.isOfType(((UnaryExpression)element).getOperation(), PhpTokenTypes.opMINUS)
              && PhpPsiUtil.isOfType(((UnaryExpression)element).getValue(), PhpElementTypes.NUMBER);
  }

  private interface PhpModuloState {
    @Nullable PhpStateArgumentInfo getLeftInfo();

    default boolean coveredByState(@NotNull PhpModuloState state) {
      // Needs both left infos present and compares their names with String.equals, not
      // PhpLangUtil.equalsVariableNames.
      return getLeftInfo() != null &&
             state.getLeftInfo() != null &&
             getLeftInfo().getArgumentName().equals(state.getLeftInfo().getArgumentName());
    }
  }

  public static class PhpModuloOnVariableState extends PhpRangeCheckDfaBasedTypeState.PhpVariableRangeCheckDfaBasedTypeState implements PhpModuloState {
    private final @Nullable PhpStateArgumentInfo myLeftInfo;
    
    public PhpModuloOnVariableState(@Nullable PhpStateArgumentInfo leftInfo, PhpStateArgumentInfo argumentInfo) {
      // For $a % $b the state records a LOWER bound against the divisor argument.
      super(PhpRangeCheckDfaBasedTypeState.Operand.LOWER, argumentInfo);
      this.myLeftInfo = leftInfo;
    }

    @Override
    public boolean coveredBy(Project project,
                             @NotNull PhpDfaBasedTypeState state,
                             boolean global,
                             MultiMap<PhpDfaBasedTypeState, PhpDfaBasedTypeState> skippedStates) {
      if (state instanceof PhpModuloOnVariableState) {
        // Another variable-modulo state covers this one when comparable as ranges and the
        // dividends share a name; other states go to the range-check superclass.
        return isComparable((PhpRangeCheckDfaBasedTypeState)state) && coveredByState((PhpModuloState)state);
      }
      return super.coveredBy(project, state, global, skippedStates);
    }

    @Override
    public @Nullable PhpStateArgumentInfo getLeftInfo() {
      return myLeftInfo;
    }
  }

  public static class PhpIntModuloOnVariableState extends PhpRangeCheckDfaBasedTypeState.PhpIntRangeCheckDfaBasedTypeState implements PhpModuloState {
    private final PhpStateArgumentInfo myLeftInfo;

    public PhpIntModuloOnVariableState(PhpStateArgumentInfo leftInfo, int value) {
      super(Operand.LOWER_EQ, value - 1);
      this.myLeftInfo = leftInfo;
    }

    @Override
    public boolean coveredBy(Project project,
                             @NotNull PhpDfaBasedTypeState state,
                             boolean global,
                             MultiMap<PhpDfaBasedTypeState, PhpDfaBasedTypeState> skippedStates) {
      if (state instanceof PhpIntModuloOnVariableState) {
        // Only integer-modulo states take the dividend-name path here.
        return isComparable((PhpRangeCheckDfaBasedTypeState)state) && coveredByState((PhpIntModuloOnVariableState)state);
      }
      return super.coveredBy(project, state, global, skippedStates);
    }

    @Override
    public @Nullable PhpStateArgumentInfo getLeftInfo() {
      return myLeftInfo;
    }
  }

  public static class PhpAdditionOnVariableState extends PhpRangeCheckDfaBasedTypeState.PhpVariableRangeCheckDfaBasedTypeState {
    /**
     * The numeric literal from the expression, including its written sign.
     */
    private final int myDiff;
    /**
     * Polarity of the original check, kept alongside the operand that was already inverted for
     * negated checks.
     */
    public final boolean myNegatedCheck;

    public PhpAdditionOnVariableState(Operand operand, PhpStateArgumentInfo argumentInfo, int diff, boolean negatedCheck) {
      super(operand, argumentInfo);
      myDiff = diff;
      myNegatedCheck = negatedCheck;
    }

    @Override
    public boolean is(PhpDfaBasedTypeState state) {
      // Two addition states are equal when comparable with the same operand and diff; polarity is
      // not compared directly.
      if (state instanceof PhpAdditionOnVariableState) {
        return isComparable((PhpRangeCheckDfaBasedTypeState)state) &&
               myOperand == ((PhpAdditionOnVariableState)state).myOperand &&
               myDiff == ((PhpAdditionOnVariableState)state).myDiff;
      }
      // Against other state kinds, only a non-negated addition state may match, by range.
      return !myNegatedCheck && isSameRange(state);
    }

    @Override
    public boolean excludedBy(Project project,
                              @NotNull PhpDfaBasedTypeState state,
                              boolean global,
                              MultiMap<PhpDfaBasedTypeState, PhpDfaBasedTypeState> skippedStates) {

      if (state instanceof PhpAdditionOnVariableState) {
        if (!isComparable((PhpRangeCheckDfaBasedTypeState)state)) return false;
        // Two negated addition states never exclude each other.
        if (myNegatedCheck && ((PhpAdditionOnVariableState)state).myNegatedCheck) return false;
        if (myNegatedCheck != ((PhpAdditionOnVariableState)state).myNegatedCheck) {
          // With opposite polarity, exclusion needs mirrored operands and equal diffs; e.g. $x + 3
          // stores GREATER, negated $x + 3 stores its inversion, so the two exclude each other.
          return myOperand.invert() == ((PhpAdditionOnVariableState)state).myOperand &&
                 myDiff == ((PhpAdditionOnVariableState)state).myDiff;
        }
        // With both non-negated, exclusion needs exactly one of operand and diff to differ; e.g.
        // $x + 3 and $x + 5 share GREATER with diffs 3 and 5, and $x + 3 and $x - 3 share diff 3
        // with GREATER against LOWER.
        return myOperand == ((PhpAdditionOnVariableState)state).myOperand && myDiff != ((PhpAdditionOnVariableState)state).myDiff ||
               myOperand != ((PhpAdditionOnVariableState)state).myOperand && myDiff == ((PhpAdditionOnVariableState)state).myDiff;
      }

      // A negated addition state is never excluded by any other range state.
      if (myNegatedCheck && state instanceof PhpRangeCheckDfaBasedTypeState) {
        return false;
      }

      return super.excludedBy(project, state, global, skippedStates);
    }
  }
}
