/*
 * Models data-flow facts of the form "operand is greater or less than (or equal to) some bound"
 * for the PHP constant-condition analysis. tryToCreate turns the compared element and operator
 * token into either a bound given by another tracked variable or argument, or a bound given by an
 * int literal. normalizeOperand flips the operator when the comparison was taken in its negated
 * sense. coveredBy and excludedBy pair the two operator directions with the subclass's compare
 * result to decide whether one range sits inside, or is disjoint from, another, and otherwise
 * defer to the base class. The variable subclass also builds predicates that flag control-flow
 * instructions touching a tracked field or array.
 */
package com.jetbrains.php.lang.inspections.controlFlow.constantCondition;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessFieldByVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpArrayAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpCallInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpYieldInstruction;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaBasedTypeState;
import com.jetbrains.php.codeInsight.typeInference.PhpIntCapableComparisonState;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.controlFlow.PhpSideEffectDetector;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.array.PhpDfaBasedArrayAnalyzerProcessor;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.array.PhpPreviousArrayDfaAnalyzerProcessor;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.field.PhpDfaBasedFieldAnalyzerProcessor;
import com.jetbrains.php.lang.inspections.controlFlow.dfa.PhpArrayEmptinessConditionDfaAnalyzer;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;

import java.util.Collection;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpRangeCheckDfaBasedTypeState extends PhpDfaBasedTypeState {
  /**
   * Comparison direction. It is fixed at construction and read directly by subclasses and by the
   * range rules below.
   */
  protected final Operand myOperand;

  public PhpRangeCheckDfaBasedTypeState(Operand operand, String value) {
    // The base-class name joins direction and bound text, e.g. GREATER with value "5" gives
    // "COMPARISON GREATER with 5".
    super("COMPARISON " + operand.name() + " with " + value);
    myOperand = operand;
  }

  /**
   * Callers must check this before calling compare, because the int subclass throws on a state it
   * cannot compare.
   */
  public abstract boolean isComparable(PhpRangeCheckDfaBasedTypeState other);

  /**
   * Compare values which using in current state and in given one
   * 
   * @return negative if current value is less than in given state, zero if it equals to in given state
   *         and positive integer if current value is greater than in given state
   */
  public abstract int compare(PhpRangeCheckDfaBasedTypeState other);

  public Operand getOperand() {
    return myOperand;
  }

  /**
   * Returns null for a null element, for an operator outside the four supported ones, and for an
   * element that is neither a trackable argument nor an int literal.
   */
  public static @Nullable PhpRangeCheckDfaBasedTypeState tryToCreate(@Nullable PsiElement element,
                                                                     IElementType type,
                                                                     boolean isOperandPositive,
                                                                     boolean inParameter) {
    if (element == null) return null;
    Operand operand = normalizeOperand(type, isOperandPositive);
    if (operand == null) return null;

    // Argument info is tried first, so a trackable element never becomes a literal-bound state.
    PhpStateArgumentInfo info = PhpStateArgumentInfo.tryCreateInfo(element, inParameter);
    if (info != null) {
      return new PhpVariableRangeCheckDfaBasedTypeState(operand, info);
    }

    if (PhpPsiUtil.isOfType(element, PhpElementTypes.NUMBER)) {
      try {
        // Integer.parseInt rejects text outside int range or not in plain decimal form, e.g.
        // "0x10" or "3000000000". Such literals yield null rather than a state.
        int value = Integer.parseInt(element.getText());
        return new PhpIntRangeCheckDfaBasedTypeState(operand, value);
      }
      catch (NumberFormatException ignored) {
        return null;
      }
    }

    return null;
  }

  /**
   * Can return null if operand is not supported for current state
   */
  public static @Nullable Operand normalizeOperand(IElementType operand, boolean isPositive) {
    // Any token that does not match one of the four Operand tokens after the optional inversion,
    // such as an equality token, makes find return null.
    IElementType convertedOperand = isPositive ? operand : PhpArrayEmptinessConditionDfaAnalyzer.invert(operand);
    return ContainerUtil.find(Operand.values(), o -> o.myTokenType == convertedOperand);
  }

  /**
   * The numeric checks below answer true when every value in this range also lies in the given
   * range. Anything else goes to the base class.
   */
  @Override
  public boolean coveredBy(Project project,
                           @NotNull PhpDfaBasedTypeState state,
                           boolean inParameter,
                           MultiMap<PhpDfaBasedTypeState, PhpDfaBasedTypeState> equivalenceMap) {
    // tryCast yields null for states outside this hierarchy, which skips the range rules and
    // reaches the base check.
    PhpRangeCheckDfaBasedTypeState rangeCheckDfaState = ObjectUtils.tryCast(state, PhpRangeCheckDfaBasedTypeState.class);
    // A modulo state is never treated as covering, and the base class is not consulted either.
    if (rangeCheckDfaState instanceof PhpVariableCheckDfaBasedTypeState.PhpModuloOnVariableState) {
      return false;
    }

    // Addition states skip the range rules here but are still passed to the base check.
    if (rangeCheckDfaState != null && isComparable(rangeCheckDfaState) && !(state instanceof PhpVariableCheckDfaBasedTypeState.PhpAdditionOnVariableState)) {
      Operand otherOperand = ((PhpRangeCheckDfaBasedTypeState) state).myOperand;
      // Example: this x > 7, given x > 5: compare(7, 5) is positive, so every value above 7 is
      // also above 5.
      if (myOperand == Operand.GREATER && (otherOperand == Operand.GREATER_EQ || otherOperand == Operand.GREATER) && compare(rangeCheckDfaState) >= 0) {
        return true;
      }
      // Example: this x >= 6, given x > 5: compare is 1, so true. With x >= 5 against x > 5,
      // compare is 0 and the value 5 breaks the inclusion, hence the strict test.
      if (myOperand == Operand.GREATER_EQ && (otherOperand == Operand.GREATER || otherOperand == Operand.GREATER_EQ) && compare(rangeCheckDfaState) > 0) {
        return true;
      }
      // Mirror of the GREATER rule: x < 3 lies inside x <= 3 or x < 5 whenever its bound is not
      // larger.
      if (myOperand == Operand.LOWER && (otherOperand == Operand.LOWER_EQ || otherOperand == Operand.LOWER) && compare(rangeCheckDfaState) <= 0) {
        return true;
      }
      // x <= 3 lies inside x < 4 but not inside x < 3, because 3 itself fails, so equal bounds are
      // rejected.
      if (myOperand == Operand.LOWER_EQ && (otherOperand == Operand.LOWER || otherOperand == Operand.LOWER_EQ) && compare(rangeCheckDfaState) < 0) {
        return true;
      }
    }
    return super.coveredBy(project, state, inParameter, equivalenceMap);
  }

  /**
   * The checks below answer true when no value can satisfy both ranges. Anything else goes to the
   * base class.
   */
  @Override
  public boolean excludedBy(Project project,
                            @NotNull PhpDfaBasedTypeState state,
                            boolean inParameter,
                            MultiMap<PhpDfaBasedTypeState, PhpDfaBasedTypeState> equivalenceMap) {
    PhpRangeCheckDfaBasedTypeState rangeCheckDfaState = ObjectUtils.tryCast(state, PhpRangeCheckDfaBasedTypeState.class);
    // An addition state takes part only when its myNegatedCheck flag is false.
    if (rangeCheckDfaState != null && isComparable(rangeCheckDfaState) &&
        (!(state instanceof PhpVariableCheckDfaBasedTypeState.PhpAdditionOnVariableState) || !((PhpVariableCheckDfaBasedTypeState.PhpAdditionOnVariableState)state).myNegatedCheck)) {
      Operand otherOperand = ((PhpRangeCheckDfaBasedTypeState)state).myOperand;
      // Example: x > 5 against x < 5 or x <= 5: compare is 0, so no value satisfies both and the
      // result is true.
      if (myOperand == Operand.GREATER && (otherOperand == Operand.LOWER || otherOperand == Operand.LOWER_EQ) && compare(rangeCheckDfaState) >= 0) {
        return true;
      }
      // x >= 5 and x < 5 cannot both hold. x >= 5 and x <= 5 share the value 5, so LOWER_EQ needs
      // this bound to be strictly larger.
      if (myOperand == Operand.GREATER_EQ) {
        if (otherOperand == Operand.LOWER && compare(rangeCheckDfaState) >= 0) {
          return true;
        }
        if (otherOperand == Operand.LOWER_EQ && compare(rangeCheckDfaState) > 0) {
          return true;
        }
      }
      // Mirror case: x < 5 against x > 5 or x >= 5 is disjoint when this bound is not larger.
      if (myOperand == Operand.LOWER && (otherOperand == Operand.GREATER || otherOperand == Operand.GREATER_EQ) && compare(rangeCheckDfaState) <= 0) {
        return true;
      }
      // x <= 5 and x > 5 are disjoint, but x <= 5 and x >= 5 meet at 5, hence the strict test for
      // GREATER_EQ.
      if (myOperand == Operand.LOWER_EQ) {
        if (otherOperand == Operand.GREATER && compare(rangeCheckDfaState) <= 0) {
          return true;
        }
        if (otherOperand == Operand.GREATER_EQ && compare(rangeCheckDfaState) < 0) {
          return true;
        }
      }
    }

    return super.excludedBy(project, state, inParameter, equivalenceMap);
  }

  @Override
  public boolean is(PhpDfaBasedTypeState state) {
    return !(state instanceof PhpVariableCheckDfaBasedTypeState.PhpAdditionOnVariableState) && isSameRange(state);
  }

  /**
   * Same direction, comparable states, and equal bounds. For variable bounds compare is always 0,
   * so only direction and variable name matter.
   */
  protected boolean isSameRange(PhpDfaBasedTypeState state) {
    return state instanceof PhpRangeCheckDfaBasedTypeState && ((PhpRangeCheckDfaBasedTypeState)state).myOperand == myOperand && isComparable((PhpRangeCheckDfaBasedTypeState)state) &&
           compare((PhpRangeCheckDfaBasedTypeState)state) == 0;
  }

  /**
   * The four supported comparison directions, each tied to its PHP operator token for lookup by
   * token identity.
   */
  public enum Operand {
    GREATER(PhpTokenTypes.opGREATER),
    GREATER_EQ(PhpTokenTypes.opGREATER_OR_EQUAL),
    LOWER(PhpTokenTypes.opLESS),
    LOWER_EQ(PhpTokenTypes.opLESS_OR_EQUAL);

    public final IElementType myTokenType;

    Operand(IElementType type) {
      myTokenType = type;
    }

    public @NotNull Operand invert() {
      IElementType token = PhpArrayEmptinessConditionDfaAnalyzer.invert(myTokenType);
      return ContainerUtil.find(Operand.values(), t -> t.myTokenType == token);
    }
  }

  /**
   * A bound given by another variable or argument, e.g. $x > $limit. The bound has no numeric
   * value, so ordering reduces to name equality.
   */
  public static class PhpVariableRangeCheckDfaBasedTypeState extends PhpRangeCheckDfaBasedTypeState
                                                      implements PhpStateWithArgumentInfo {

    public final PhpStateArgumentInfo myArgumentInfo;
    public final String myVariableName;

    @Override
    public int getCustomHashCode() {
      // Hashes the argument info and the variable name, so states differing only in direction
      // share a hash code.
      return Objects.hash(myArgumentInfo, myVariableName);
    }

    public PhpVariableRangeCheckDfaBasedTypeState(Operand operand, PhpStateArgumentInfo info) {
      super(operand, info.getArgumentName());
      myVariableName = info.getArgumentName();
      myArgumentInfo = info;
    }

    @Override
    public boolean isComparable(PhpRangeCheckDfaBasedTypeState other) {
      // Variable names are matched with PhpLangUtil.equalsVariableNames, so states naming the same
      // variable are comparable.
      return other instanceof PhpVariableRangeCheckDfaBasedTypeState &&
             PhpLangUtil.equalsVariableNames(myVariableName, ((PhpVariableRangeCheckDfaBasedTypeState)other).myVariableName);
    }

    @Override
    public int compare(PhpRangeCheckDfaBasedTypeState other) {
      // Every comparable pair counts as having equal bounds. In the base rules, $a > $b is covered
      // by $a >= $b, but $a >= $b is not covered by $a > $b.
      return 0;
    }

    @Override
    public boolean excludedBy(Project project,
                              @NotNull PhpDfaBasedTypeState state,
                              boolean inParameter,
                              MultiMap<PhpDfaBasedTypeState, PhpDfaBasedTypeState> equivalenceMap) {
      // A non-negated PhpVariableBasedTypeState for the same variable contradicts a strict GREATER
      // or LOWER bound. Other cases go to the inherited checks.
      if (state instanceof PhpVariableBasedTypeState && excludedBy((PhpVariableBasedTypeState)state, ((PhpVariableBasedTypeState)state).isNegated())) return true;
      return super.excludedBy(project, state, inParameter, equivalenceMap);
    }

    @Override
    public boolean coveredBy(Project project,
                             @NotNull PhpDfaBasedTypeState state,
                             boolean inParameter,
                             MultiMap<PhpDfaBasedTypeState, PhpDfaBasedTypeState> equivalenceMap) {
      // The negated form of such a state covers a strict bound on the same variable. The negation
      // flag is passed as false so that the private check below runs its name and operator test.
      if (state instanceof PhpVariableBasedTypeState && ((PhpVariableBasedTypeState)state).isNegated() && excludedBy((PhpVariableBasedTypeState)state, false)) return true;
      return super.coveredBy(project, state, inParameter, equivalenceMap);
    }

    private boolean excludedBy(PhpVariableBasedTypeState state, boolean isNegated) {
      // Only strict operators qualify, so a non-strict bound such as $x >= $y never matches here.
      return !isNegated && PhpLangUtil.equalsVariableNames(state.getVariableName(), myVariableName) && (myOperand == Operand.GREATER || myOperand == Operand.LOWER);
    }

    @Override
    public Collection<PhpStateArgumentInfo> getInfo(boolean inParameter) {
      return ContainerUtil.createMaybeSingletonList(myArgumentInfo);
    }

    /**
     * Builds a predicate over instructions. It answers true when an instruction may affect the
     * field named fullFieldName or an object rooted at parentArgumentInfo's argument. Yield
     * instructions always answer true.
     */
    public static @NotNull Function<PhpInstruction, Boolean> createFieldNameDependency(@Nullable PhpStateArgumentInfo parentArgumentInfo,
                                                                                       @Nullable String fullFieldName,
                                                                                       boolean inParameter) {
      Function<PhpInstruction, Boolean> function = (i) -> {
        if (i instanceof PhpAccessFieldByVariableInstruction) {
          PsiElement fieldReference = ((PhpAccessFieldByVariableInstruction)i).getFieldReference();

          // Walks the reference chain from the outer access toward its root. For $a->b->c it
          // checks ->c, then ->b, and stops when the class reference is no longer a
          // FieldReference.
          while(fieldReference instanceof FieldReference) {
            final String name = PhpDfaBasedFieldAnalyzerProcessor.computeFieldName((FieldReference)fieldReference);
            PhpExpression classReference = ((FieldReference)fieldReference).getClassReference();
            if (name != null && name.equals(fullFieldName)) {
              return true;
            }
            // When no full name is known, or the accessed field name is empty, a match on the root
            // argument name counts as a dependency.
            if (fullFieldName == null || StringUtil.isEmpty(((FieldReference)fieldReference).getName())) {
              if (parentArgumentInfo != null && classReference != null) {
                PhpStateArgumentInfo argumentInfo = PhpStateArgumentInfo.tryCreateInfo(classReference, inParameter);
                if (argumentInfo != null && argumentInfo.getArgumentName().equals(parentArgumentInfo.getArgumentName())) {
                  return true;
                }
              }
            }
            fieldReference = classReference;
          }
        } else if (i instanceof PhpCallInstruction) {
          FunctionReference functionReference = (((PhpCallInstruction)i).getFunctionReference());
          // A method call on the same root object counts only if PhpSideEffectDetector reports
          // that it can have side effects.
          if (functionReference instanceof MethodReference) {
            PhpExpression classReference = ((MethodReference)functionReference).getClassReference();
            PhpStateArgumentInfo argumentInfo = PhpStateArgumentInfo.tryCreateInfo(classReference, inParameter);
            if (parentArgumentInfo != null && argumentInfo != null && argumentInfo.getArgumentName().equals(parentArgumentInfo.getArgumentName())) {
              return PhpSideEffectDetector.canContainSideEffect(functionReference);
            }
          }
        }

        // Every instruction not matched above answers true only if it is a yield.
        return i instanceof PhpYieldInstruction;
      };
      return function;
    }

    /**
     * Builds a predicate that flags array-access instructions which may touch the tracked array,
     * either by full name or through the base argument with a non-constant index.
     */
    public static @NotNull Function<PhpInstruction, Boolean> createArrayNameDependency(@NotNull PhpStateArgumentInfo stateArgumentInfo,
                                                                                @Nullable String fullArrayName,
                                                                                Predicate<PsiElement> isValidValue,
                                                                                boolean inParameter) {
      // The base info may be null. In that case only matches on fullArrayName can report a
      // dependency.
      PhpStateArgumentInfo baseInfo = stateArgumentInfo.getBaseInfo();

      Function<PhpInstruction, Boolean> function = (i) -> {
        if (i instanceof PhpArrayAccessInstruction) {
          PhpPsiElement value = null;

          // Descends nested accesses from the outer one inward, e.g. $a[$i][$j] visits [$j] then
          // [$i], moving through getValue until the value is no longer an ArrayAccessExpression.
          for (PsiElement arrayAccess = i.getAnchor(); arrayAccess instanceof ArrayAccessExpression; arrayAccess = value) {
            value = ((ArrayAccessExpression)arrayAccess).getValue();
            PhpStateArgumentInfo valueArgumentInfo = null;
            if (fullArrayName != null) {
              // Only names containing "#" are compared against the computed name of each access
              // level.
              if (fullArrayName.contains("#") && fullArrayName.equals(PhpDfaBasedArrayAnalyzerProcessor.computeArrayName((ArrayAccessExpression)arrayAccess))) {
                return true;
              }
              if (value != null && isValidValue.test(value)) {
                // This lookup passes false for inParameter. The value info it finds is reused in
                // the base check below.
                valueArgumentInfo = PhpStateArgumentInfo.tryCreateInfo(value, false);
                String valueName = valueArgumentInfo != null ? valueArgumentInfo.getArgumentName() : null;
                if (PhpLangUtil.equalsVariableNames(fullArrayName, valueName)) {
                  return true;
                }
              }
            }
            // A base match requires a non-constant index, either at this access or in the tracked
            // state's own index, so that a write to an unknown key may alias the tracked element.
            if (baseInfo != null && baseInfo.getElementPredicate().test(value) && (PhpPreviousArrayDfaAnalyzerProcessor.nonConstantIndexValue(arrayAccess) || stateArgumentInfo instanceof PhpStateArgumentInfo.PhpArrayStateArgumentInfo &&
                                                                                                                         nonConstantIndex(((PhpStateArgumentInfo.PhpArrayStateArgumentInfo)stateArgumentInfo).getIndex()))) {
              if (valueArgumentInfo == null) {
                // Computed here only when the name check above did not already produce one.
                valueArgumentInfo = PhpStateArgumentInfo.tryCreateInfo(value, inParameter);
              }
              if (valueArgumentInfo != null && valueArgumentInfo.getArgumentName().equals(baseInfo.getArgumentName())) {
                return true;
              }
            }
          }
        }
        return false;
      };
      return function;
    }

    private static boolean nonConstantIndex(PsiElement index) {
      // A missing index counts as non-constant, so an append such as $a[] = 1 is treated as a
      // possible alias.
      return index == null || !PhpDfaBasedArrayAnalyzerProcessor.isStaticIndexValue(index);
    }
  }

  /**
   * A bound given by an int literal, e.g. $x < 10. compare orders states by the literal value.
   */
  public static class PhpIntRangeCheckDfaBasedTypeState extends PhpRangeCheckDfaBasedTypeState {
    private final int myValue;

    public PhpIntRangeCheckDfaBasedTypeState(Operand operand, int value) {
      super(operand, String.valueOf(value));
      myValue = value;
    }

    @Override
    public int getCustomHashCode() {
      // Includes the base-class name, which already encodes direction and value, alongside the
      // value.
      return Objects.hash(myValue, myName);
    }

    public int getValue() {
      return myValue;
    }

    @Override
    public boolean isComparable(PhpRangeCheckDfaBasedTypeState other) {
      return other instanceof PhpIntRangeCheckDfaBasedTypeState;
    }

    @Override
    public int compare(PhpRangeCheckDfaBasedTypeState other) {
      if (other instanceof PhpIntRangeCheckDfaBasedTypeState) {
        return Integer.compare(myValue, ((PhpIntRangeCheckDfaBasedTypeState)other).myValue);
      }
      // Only reached when isComparable was skipped, so callers must check it first.
      throw new IllegalArgumentException(other.getClass().getName());
    }

    @Override
    public boolean coveredBy(Project project,
                             @NotNull PhpDfaBasedTypeState state,
                             boolean inParameter,
                             MultiMap<PhpDfaBasedTypeState, PhpDfaBasedTypeState> equivalenceMap) {
      // An int modulo state never covers this range, even where the base rules might have matched.
      if (state instanceof PhpVariableCheckDfaBasedTypeState.PhpIntModuloOnVariableState) {
        return false;
      }
      // A negated int-capable comparison whose value falls outside this range means this range
      // holds, so it is treated as covered.
      if (state instanceof PhpIntCapableComparisonState && ((PhpIntCapableComparisonState)state).isNegated() && excludedBy((PhpIntCapableComparisonState)state, false)) {
        return true;
      }
      return super.coveredBy(project, state, inParameter, equivalenceMap);
    }

    @Override
    public boolean excludedBy(Project project,
                              @NotNull PhpDfaBasedTypeState state,
                              boolean inParameter,
                              MultiMap<PhpDfaBasedTypeState, PhpDfaBasedTypeState> equivalenceMap) {
      if (state instanceof PhpIntCapableComparisonState && excludedBy((PhpIntCapableComparisonState)state, ((PhpIntCapableComparisonState)state).isNegated())) return true;
      return super.excludedBy(project, state, inParameter, equivalenceMap);
    }

    /**
     * Returns true when the state's int value cannot lie inside this range. Example: x < 5
     * excludes 5 and 6, while x <= 5 excludes only values above 5. A null value or a negated state
     * never excludes.
     */
    private boolean excludedBy(PhpIntCapableComparisonState state, boolean isNegated) {
      if (!isNegated) {
        Integer value = state.getValue();
        return value != null && (myOperand == Operand.LOWER && value >= myValue ||
               myOperand == Operand.LOWER_EQ && value > myValue ||
               myOperand == Operand.GREATER && value <= myValue ||
               myOperand == Operand.GREATER_EQ && value < myValue);
      }

      return false;
    }
  }
}
