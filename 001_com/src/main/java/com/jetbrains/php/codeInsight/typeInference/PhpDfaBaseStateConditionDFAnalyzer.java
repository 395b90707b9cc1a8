/*
 * Turns a PHP condition, together with the branch result it is assumed to have, into a state for
 * one variable that says what that variable's type or value must be on that branch. performDFA
 * dispatches on the shape of the condition: comparisons, instanceof, bitwise ops, isset, is_null
 * and other is_* calls, in_array, empty, assertions, bare variables and assignment chains. Helpers
 * build a PhpDfaBasedTypeState, and createState keys it by the variable's name; anything left
 * unmatched goes to the superclass. and/or combine sub-results through merge, which yields a
 * composite or an ambiguous state only when both sides concern the same variable. The flags
 * myGlobal and myStopOnNegations, set in the constructor, decide whether states that need global
 * resolution or describe negated outcomes are produced at all.
 */
package com.jetbrains.php.codeInsight.typeInference;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.ObjectUtils;
import com.intellij.util.Range;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowBuilder;
import com.jetbrains.php.codeInsight.dataFlow.PhpConditionDFAnalyzer;
import com.jetbrains.php.codeInsight.dataFlow.type.PhpTypeConditionDFAnalyzer;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaDelegateBasedTypeState.PhpInstanceofTypeState;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaDelegateBasedTypeState.PhpNotNullByPrimitiveTypeChecker;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaDelegateBasedTypeState.PhpPrimitiveTypeCheckOperandPsiBasedDescriptor;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.inspections.classes.PhpHierarchyChecksInspection;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.PhpPreviousDfaBaseStateConditionDFAnalyzer;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.PhpRangeCheckDfaBasedTypeState;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.PhpRangeCheckDfaBasedTypeState.PhpIntRangeCheckDfaBasedTypeState;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.variable.PhpPreviousVariableDfaAnalyzerProcessor;
import com.jetbrains.php.lang.inspections.type.PhpExpressionAlwaysConstantEvaluator;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.ArrayHashElement;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.ConcatenationExpression;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpDefine;
import com.jetbrains.php.lang.psi.elements.PhpEmpty;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpIsset;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.ArrayCreationExpressionImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpExcludeTypeTP;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeAnalyserVisitor;

import java.util.Collection;
import java.util.Objects;
import java.util.stream.Stream;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpDfaBaseStateConditionDFAnalyzer
  extends PhpConditionDFAnalyzer<PhpDfaBaseStateConditionDFAnalyzer.PhpVariableDfaState> {
  /**
   * Marks a variable as not set; produced for a false isset() and for the false branch of a
   * variable used as the left operand of ??.
   */
  public static final PhpDfaBasedTypeState NOT_ISSET = new PhpDfaBasedTypeState("NOT_ISSET");
  /**
   * Checker named is_bool; used as the last delegate of STRICT_ALWAYS_TRUE, so a strict comparison
   * with true also implies a bool.
   */
  public static final PhpNotNullByPrimitiveTypeChecker ALWAYS_BOOL = new PhpNotNullByPrimitiveTypeChecker("is_bool");
  /**
   * Produced for a positive strict comparison with the literal true, such as $x === true: the
   * strict not-false-not-null states are combined with the is_bool check.
   */
  public static final PhpDfaDelegateBasedTypeState STRICT_ALWAYS_TRUE =
    new PhpDfaDelegateBasedTypeState(PhpCompositeTypeState.NOT_FALSE_NOT_NULL.toString(),
                                     new PhpStrictVariableDfaState(PhpCompositeTypeState.NOT_FALSE_NOT_NULL),
                                     new PhpStrictVariableDfaState(PhpCompositeTypeState.NOT_FALSE_NOT_NULL),
                                     ALWAYS_BOOL);
  /**
   * Either null or always-false; used for falsy branches of a loose null comparison, a bare
   * variable condition and an assignment used as a condition.
   */
  public static final PhpAmbiguousCompositeTypeState PROBABLY_FALSE = new PhpAmbiguousCompositeTypeState(PhpCompositeTypeState.NULL,
                                                                                                         PhpCompositeTypeState.ALWAYS_FALSE) {
    @Override
    public PhpType applyType(PhpType type) {
      // The type is kept as is when it is empty, unresolved, or has any non-extendable primitive,
      // array or plural part, e.g. array|Foo; only a type made purely of other parts, such as Foo,
      // is narrowed to null.
      if (type.isEmpty()
          || type.hasUnresolved()
          || ContainerUtil.exists(type.getTypes(),
                                  t -> PhpType.isNotExtendablePrimitiveType(t) || PhpType.isArray(t) || PhpType.isPluralType(t))) {
        return type;
      }
      return PhpType.NULL;
    }
  }; // can be empty or null
  /**
   * Sentinel that createRangeState returns for a missing range; getIntBoundRangesState gives up as
   * soon as any type part maps to it.
   */
  private static final PhpDfaBasedTypeState UNKNOWN_RANGE = new PhpDfaBasedTypeState("UNKNOWN RANGE");

  /**
   * Enables work that resolves types project-wide: function-call comparison states,
   * constant-reference checks and the delegates of instanceof and class-equality states.
   */
  protected final boolean myGlobal;
  protected boolean myTryToCreateIntRangeState = true;
  /**
   * When set, merging a known state with an UNKNOWN one yields AMBIGUOUS instead of keeping the
   * known side.
   */
  private boolean myAmbiguousCompositeState = false;
  /**
   * Enables states for negative outcomes: false is_* and in_array results, a true empty(),
   * array-access unwrapping, and negated comparisons when myGlobal is also set.
   */
  private final boolean myStopOnNegations;

  public PhpDfaBaseStateConditionDFAnalyzer(boolean global, boolean stopOnNegations) {
    myGlobal = global;
    myStopOnNegations = stopOnNegations;
  }

  public void setTryToCreateIntRangeState(boolean tryToCreateIntRangeState) {
    myTryToCreateIntRangeState = tryToCreateIntRangeState;
  }

  /**
   * One-way switch; nothing in this class resets it to false.
   */
  public void setAmbiguousCompositeState() {
    myAmbiguousCompositeState = true;
  }

  /**
   * Names are matched ignoring case; beyond the five listed checkers, any name that the
   * type-condition analyzer maps to a type contract also qualifies, and a null name qualifies for
   * none.
   */
  public static boolean isNotNullByPrimitiveTypeCheckers(@NotNull FunctionReference condition) {
    String name = condition.getName();
    return StringUtil.equalsIgnoreCase(name, "is_object") ||
           StringUtil.equalsIgnoreCase(name, "is_countable") ||
           StringUtil.equalsIgnoreCase(name, "is_iterable") ||
           StringUtil.equalsIgnoreCase(name, "is_callable") ||
           StringUtil.equalsIgnoreCase(name, "is_resource") ||
           (name != null && PhpTypeConditionDFAnalyzer.getTypeFromPrimitiveTypeChecker(name) != null);
  }

  /**
   * Each branch returns as soon as it builds a state; a branch that builds nothing falls through
   * to the array-access check (true results only), then the assignment chain, then the superclass.
   */
  @Override
  public @NotNull PhpVariableDfaState performDFA(@Nullable PsiElement condition, boolean result) {
    if (condition instanceof BinaryExpression binaryExpression) {
      IElementType operationType = binaryExpression.getOperationType();
      if (operationType == PhpTokenTypes.opNOT_EQUAL ||
          operationType == PhpTokenTypes.opNOT_IDENTICAL ||
          operationType == PhpTokenTypes.opEQUAL ||
          operationType == PhpTokenTypes.opIDENTICAL) {
        PsiElement right = binaryExpression.getRightOperand();
        PsiElement left = binaryExpression.getLeftOperand();

        // Tried first as "variable op value", then with the operands swapped, so both $x === null
        // and null === $x are recognised.
        var stateFromNullGuard = computeStateFromConditionalGuard(left, right, operationType, result);
        if (stateFromNullGuard != null) {
          return stateFromNullGuard;
        }

        var flippedStateFromNullGuard = computeStateFromConditionalGuard(right, left, operationType, result);
        if (flippedStateFromNullGuard != null) {
          return flippedStateFromNullGuard;
        }
      }
      else if (operationType == PhpTokenTypes.kwINSTANCEOF) {
        var left = binaryExpression.getLeftOperand();
        if (needToProcessElement(left)) {
          // Produces a state only for a true result, because getInstanceofTypeState returns null
          // for false.
          PhpDfaBasedTypeState state = getInstanceofTypeState(binaryExpression, result);
          if (state != null) {
            return createState(left, state);
          }
        }
      }
      else if (operationType == PhpTokenTypes.opBIT_AND || operationType == PhpTokenTypes.opBIT_OR) {
        // For & and | the superclass state is reused, with the same variable name, but wrapped in
        // a bitwise-operation state.
        PhpVariableDfaState state = super.performDFA(condition, result);
        return new PhpVariableDfaState(state.getVariableName(),
                                       new PhpBitLogicalOpsVariableDfaState(state.getState()));
      }
    }
    else if (condition instanceof PhpIsset) {
      // isset($a, $b) gives one state per argument, folded with and(), so states of the same
      // variable combine, different variables collapse to EMPTY, and a call with no arguments
      // gives getEmpty().
      return StreamEx.of(((PhpIsset)condition).getVariables())
        .map(e -> createIssetDFAState(e, result))
        .reduce((ie1, ie2) -> and(ie1, ie2, result))
        .orElseGet(this::getEmpty);
    }
    else if (condition instanceof FunctionReference && StringUtil.equalsIgnoreCase(((FunctionReference)condition).getName(), "is_null")) {
      // is_null($x) being true means null: computeNullabilityState gets !result as its not-null
      // flag, and the state is marked strict.
      PsiElement parameter = ((FunctionReference)condition).getParameter(0);
      if (parameter instanceof PhpTypedElement) {
        var nullState = computeNullabilityState(parameter, !result);
        if (nullState != null) {
          return updateStrict(nullState, true);
        }
      }
    }
    else if (condition instanceof FunctionReference && isNotNullByPrimitiveTypeCheckers((FunctionReference)condition) &&
             (result || (myStopOnNegations && !PhpLangUtil.equalsFunctionNames(((FunctionReference)condition).getName(), "is_numeric")))) {
      // Reached for every true result; for false only with myStopOnNegations and not for
      // is_numeric. A false result gives an exclusion state, or null when the checker has no type
      // contract, and then the later steps run.
      PsiElement parameter = ((FunctionReference)condition).getParameter(0);
      if (parameter != null && needToProcessElement(parameter)) {
        PhpDfaBasedTypeState nullabilityState =
          createNotNullByPrimitiveTypeCheckerState(Objects.requireNonNull(((FunctionReference)condition).getName()), result);
        if (nullabilityState != null) {
          return createState(parameter, nullabilityState);
        }
      }
    }
    else if ((result || myStopOnNegations) &&
             condition instanceof FunctionReference && PhpLangUtil.equalsFunctionNames("in_array", ((FunctionReference)condition).getName())) {
      // in_array($x, [...])
      PhpVariableDfaState state = createCompositeStateFromInArrayCall((FunctionReference)condition, result);
      if (state != null) {
        return state;
      }
    }
    else if (condition instanceof PhpEmpty) {
      // Only the first argument of empty() that is a variable is used; a false result means not
      // empty, and a true result gives a state only when myStopOnNegations is set.
      PhpExpression elementToCheckType = ContainerUtil.find(((PhpEmpty)condition).getVariables(), this::needToProcessElement);
      if (elementToCheckType != null) {
        if (!result) {
          return createState(elementToCheckType, PhpCompositeTypeState.NOT_EMPTY_CHECK);
        }
        else if (myStopOnNegations) {
          return createState(elementToCheckType, PhpPreviousDfaBaseStateConditionDFAnalyzer.EMPTY_CHECK_STATE);
        }
      }
    }
    else if (condition instanceof FunctionReference possibleAssertion &&
             (PhpControlFlowBuilder.isSupportedBuiltInAssertion(possibleAssertion) || isSupportedThirdPartyAssertion(possibleAssertion))) {
      // A null result falls through to the array-access check and the superclass.
      PhpVariableDfaState state = computeStateFromAssertion(possibleAssertion, result);
      if (state != null) {
        return state;
      }
    }
    else if (needToProcessElement(condition)) {
      // As the left operand of ??, a variable is tested for being set rather than truthy, so it
      // gets ISSET/NOT_ISSET; otherwise if ($x) true gives NOT_FALSE_NOT_NULL and false gives
      // PROBABLY_FALSE.
      boolean coalesceCondition = condition != null &&
                                  condition.getParent() instanceof BinaryExpression binary &&
                                  PhpPsiUtil.isOfType(binary.getOperation(), PhpTokenTypes.opCOALESCE) && binary.getLeftOperand() == condition;
      PhpDfaBasedTypeState trueVariant = coalesceCondition
                                         ? PhpStrictVariableDfaState.ISSET
                                         : PhpCompositeTypeState.NOT_FALSE_NOT_NULL;
      PhpDfaBasedTypeState falseVariant = coalesceCondition ? NOT_ISSET : PROBABLY_FALSE;
      return createState(condition, result ? trueVariant : falseVariant);
    }

    if (result) {
      // Only true results can prove that an array element exists; a false one says nothing about
      // the base.
      PhpVariableDfaState arrayAccessState = tryCreateArrayAccessExistenceCheck(condition);
      if (arrayAccessState != null) {
        return arrayAccessState;
      }
    }

    // For if ($a = $b = f()), the chain is walked right along the values; the first target that is
    // a variable gets the truthiness state, and if none is, the innermost value goes to the
    // superclass.
    while (condition instanceof AssignmentExpression) {
      PhpPsiElement variable = ((AssignmentExpression)condition).getVariable();

      if (needToProcessElement(variable)) {
        return createState(variable, result ? PhpCompositeTypeState.NOT_FALSE_NOT_NULL : PROBABLY_FALSE);
      }

      PsiElement conditionValue = ((AssignmentExpression)condition).getValue();
      condition = conditionValue;
    }

    return super.performDFA(condition, result);
  }

  public static boolean isSupportedThirdPartyAssertion(@NotNull FunctionReference functionReference) {
    // Supported when at least one provider claims the call.
    return !PhpDfaStateFromAssertionProvider.getSupportedProviders(functionReference).isEmpty();
  }

  /**
   * See {@link PhpControlFlowBuilder#isSupportedBuiltInAssertion(FunctionReference)}
   */
  private @Nullable PhpVariableDfaState computeStateFromAssertion(@NotNull FunctionReference assertion, boolean result) {
    // A built-in assertion such as assert($x !== null) is analysed by running performDFA on its
    // first argument with the same result; otherwise providers are asked in order and the first
    // non-null state wins.
    if (PhpControlFlowBuilder.isSupportedBuiltInAssertion(assertion)) {
      PsiElement left = assertion.getParameter(0);
      return performDFA(left, result);
    }
    else {
      return StreamEx.of(PhpDfaStateFromAssertionProvider.getSupportedProviders(assertion))
        .map(p -> p.computeState(assertion, this, result))
        .findFirst(s -> s != null).orElse(null);
    }
  }

  /**
   * Needs a variable as the first argument and an array literal as the second; a literal true
   * third argument makes every element check strict.
   */
  private @Nullable PhpVariableDfaState createCompositeStateFromInArrayCall(FunctionReference condition, boolean result) {
    PsiElement parameter = condition.getParameter(0);
    if (parameter != null && needToProcessElement(parameter)) {
      ArrayCreationExpression array = ObjectUtils.tryCast(condition.getParameter(1), ArrayCreationExpression.class);
      if (array != null) {
        boolean strict = PhpLangUtil.isTrue(condition.getParameter(2));
        // Each element becomes a primitive-type check against $x, with the negation flag set to
        // !result; elements that yield no check are dropped.
        PhpDfaBasedTypeState[] states = StreamEx.of(ArrayCreationExpressionImpl.children(array).stream())
          .map(PhpDfaBaseStateConditionDFAnalyzer::getArrayElement)
          .map(e -> getPrimitiveTypeCheckState(e, !result, strict))
          .nonNull().toArray(PhpDfaBasedTypeState.class);
        // True means $x equals one of the elements, so the checks become an ambiguous (any-of)
        // state; false means it equals none, so all negated checks are combined under the name
        // IN_ARRAY. If no element gave a check, null is returned.
        if (states.length > 0) {
          return createState(parameter, result ?
                                        new PhpAmbiguousCompositeTypeState(states)
                                        : new PhpDfaDelegateBasedTypeState("IN_ARRAY", states));
        }
      }
    }
    return null;
  }

  private static @Nullable PhpPsiElement getArrayElement(PhpPsiElement c) {
    // For 'k' => v the value v is compared; for a plain element its first PSI child is.
    return c instanceof ArrayHashElement ? ((ArrayHashElement)c).getValue() : c.getFirstPsiChild();
  }

  /**
   * A false result excludes the checker's contract type from the variable, or gives null when the
   * name has no contract; a true result uses the positive checker state.
   */
  public static @Nullable PhpDfaBasedTypeState createNotNullByPrimitiveTypeCheckerState(@NotNull String name, boolean result) {
    if (!result) {
      PhpTypeConditionDFAnalyzer.PhpTypeContract contract = PhpTypeConditionDFAnalyzer.getTypeFromPrimitiveTypeChecker(name);
      return contract != null ? new PhpPrimitiveTypeExclusionState(contract.getType(), name) : null;
    }
    return createNotNullByPrimitiveTypeCheckerState(name);
  }

  /**
   * is_array, is_callable, is_object and is_iterable map to shared states (is_object to
   * NOT_PRIMITIVE); every other name gets a new checker carrying that name.
   */
  public static @NotNull PhpDfaBasedTypeState createNotNullByPrimitiveTypeCheckerState(@NotNull String name) {
    if (PhpLangUtil.equalsFunctionNames("is_array", name)) {
      return PhpNotNullByPrimitiveTypeChecker.IS_ARRAY_CHECK;
    }
    else if (PhpLangUtil.equalsFunctionNames("is_callable", name)) {
      return PhpNotNullByPrimitiveTypeChecker.IS_CALLABLE_CHECK;
    }
    else if (PhpLangUtil.equalsFunctionNames("is_object", name)) {
      return PhpDfaDelegateBasedTypeState.NOT_PRIMITIVE;
    }
    else if (PhpLangUtil.equalsFunctionNames("is_iterable", name)) {
      return PhpNotNullByPrimitiveTypeChecker.IS_ITERABLE_CHECK;
    }
    else {
      return new PhpNotNullByPrimitiveTypeChecker(name);
    }
  }

  /**
   * Only a true instanceof narrows the type; a right operand that is not a class reference passes
   * a null FQN to createInstance.
   */
  protected @Nullable PhpDfaBasedTypeState getInstanceofTypeState(BinaryExpression binaryExpression, boolean result) {
    return result ? getInstanceofTypeState(binaryExpression.getProject(),
                                           ObjectUtils.tryCast(binaryExpression.getRightOperand(), ClassReference.class),
                                           myGlobal) : null;
  }

  public static @NotNull PhpInstanceofTypeState getInstanceofTypeState(Project project,
                                                                       @Nullable ClassReference classReference,
                                                                       boolean global) {
    // The first two characters of the class reference's signature are stripped before it is passed
    // on as the FQN.
    String fqnToCheck = classReference != null ?
                        classReference.getSignature().substring(2) :
                        null;
    return PhpInstanceofTypeState.createInstance(project, fqnToCheck, global);
  }

  /**
   * Precondition: element must be a Variable, which callers check through needToProcessElement;
   * any other element makes the cast throw ClassCastException.
   */
  public @NotNull PhpVariableDfaState createState(PsiElement element, PhpDfaBasedTypeState state) {
    return new PhpVariableDfaState(((Variable)element).getName(), state);
  }

  @Override
  protected @Nullable PhpVariableDfaState performDFAFromBooleanComparison(PsiElement left,
                                                                          PsiElement right,
                                                                          IElementType operationType,
                                                                          boolean result) {
    // Returning null skips the superclass handling for a strict comparison with true, which
    // computeStateFromConditionalGuard already turns into STRICT_ALWAYS_TRUE.
    if (strictComparisonWithTrue(right, operationType, result)) {
      // (var1 === true)
      return null;
    }

    return super.performDFAFromBooleanComparison(left, right, operationType, result);
  }

  public static boolean strictComparisonWithTrue(PsiElement right, IElementType operationType, boolean result) {
    // Only === and !== qualify, the branch result must differ from the operator's membership in
    // the inherited EQUALITY_TOKENS set, and the right operand must be the literal true.
    if ((operationType == PhpTokenTypes.opNOT_IDENTICAL || operationType == PhpTokenTypes.opIDENTICAL) && EQUALITY_TOKENS.contains(operationType) != result) {
      if (PhpLangUtil.isTrue(right)) { // (var1 === true)
        return true;
      }
    }
    return false;
  }

  /**
   * A variable argument gets ISSET or NOT_ISSET; a non-variable one such as $a['k'] can only be
   * unwrapped for a true result; anything else returns EMPTY, whose UNKNOWN state merge treats as
   * neutral.
   */
  private PhpVariableDfaState createIssetDFAState(PsiElement elementToCheckType, boolean result) {
    if (needToProcessElement(elementToCheckType)) {
      PhpDfaBasedTypeState nullabilityState = result ? PhpStrictVariableDfaState.ISSET : NOT_ISSET;
      return createState(elementToCheckType, nullabilityState);
    }
    else if (result) {
      PhpVariableDfaState arrayAccessState = tryCreateArrayAccessExistenceCheck(elementToCheckType);
      if (arrayAccessState != null) {
        return arrayAccessState;
      }
    }
    return getEmpty();
  }

  protected @Nullable PhpVariableDfaState tryCreateArrayAccessExistenceCheck(PsiElement elementToCheckType) {
    // Active only when myStopOnNegations is set and a subclass makes
    // tryUnwrapArrayAccessExistenceCheck return true; isset($a['x']['y']) then strips both index
    // levels and marks $a as neither null nor false.
    if (myStopOnNegations && tryUnwrapArrayAccessExistenceCheck()) {
      while (elementToCheckType instanceof ArrayAccessExpression) {
        elementToCheckType = ((ArrayAccessExpression)elementToCheckType).getValue();
      }
      if (needToProcessElement(elementToCheckType)) {
        return createState(elementToCheckType, PhpCompositeTypeState.NOT_FALSE_NOT_NULL);
      }
    }
    return null;
  }

  protected boolean tryUnwrapArrayAccessExistenceCheck() {
    // Hook for subclasses; the base value false keeps array-access unwrapping off.
    return false;
  }

  /**
   * Called once per operand order, so left is always the side being tested for a state.
   */
  protected PhpVariableDfaState computeStateFromConditionalGuard(PsiElement left,
                                                               PsiElement right,
                                                               IElementType operationType,
                                                               boolean result) {
    // The get_class rule applies only when the comparison holds positively: == or === with a true
    // result, or != or !== with a false one. For get_class($o) === Foo::class on the true branch,
    // $o gets an exact-class state, provided the class name can be inferred.
    if ((operationType == PhpTokenTypes.opIDENTICAL || operationType == PhpTokenTypes.opEQUAL) == result) {
      // get_class(someExpression) === SomeClassName
      PsiElement getClassTarget = PhpTypeConditionDFAnalyzer.getGetClassTarget(left);
      String className = needToProcessElement(getClassTarget) ? PhpTypeConditionDFAnalyzer.inferClassName(right) : null;
      if (className != null) return createState(getClassTarget, PhpClassEqualToState.createClassEqualInstance(right.getProject(), className, myGlobal));
    }

    // For a non-variable left operand, only the superclass can help.
    if (!needToProcessElement(left)) {
      return super.computeStateFromConditionalGuard(left, right, operationType, result);
    }

    boolean notEqualCheck = operationType == PhpTokenTypes.opNOT_EQUAL || operationType == PhpTokenTypes.opNOT_IDENTICAL;
    // negatedCheck is true when the branch means "not equal". For $x !== null with result true,
    // notEqualCheck and result are both true, so negatedCheck is true and $x gets strict NOT_NULL;
    // for $x == null with result false it is also true, giving NOT_FALSE_NOT_NULL, since loosely
    // false also equals null.
    boolean negatedCheck = notEqualCheck == result;
    boolean strict = operationType == PhpTokenTypes.opNOT_IDENTICAL || operationType == PhpTokenTypes.opIDENTICAL;
    if (PhpLangUtil.isNull(right)) {
      PhpDfaBasedTypeState nullabilityState;
      nullabilityState = negatedCheck
                         ? strict ? PhpCompositeTypeState.NOT_NULL : PhpCompositeTypeState.NOT_FALSE_NOT_NULL
                         : strict ? PhpCompositeTypeState.NULL : PROBABLY_FALSE;
      // Strict operators wrap the state in a strict marker, keeping $x === null apart from the
      // looser $x == null.
      return updateStrict(createState(left, nullabilityState), strict);
    }
    else if (PhpLangUtil.isFalse(right)) {
      // Only a negated comparison with false builds a state here; a positive one continues to the
      // primitive-type check below.
      var state = createFalseComparisonState(left, negatedCheck, strict);
      if (state != null) return state;
    }
    // Positive comparisons are always handled; negated ones only when both myStopOnNegations and
    // myGlobal are set.
    if (!negatedCheck || (myStopOnNegations && myGlobal)) {
      if (!negatedCheck && PhpLangUtil.isTrue(right)) {
        // $x === true gives STRICT_ALWAYS_TRUE, which also implies bool; $x == true only proves
        // truthiness.
        PhpDfaBasedTypeState state = strict ? STRICT_ALWAYS_TRUE : PhpCompositeTypeState.NOT_FALSE_NOT_NULL;
        return createState(left, state);
      }
      else {
        PhpDfaBasedTypeState state = getPrimitiveTypeCheckState(right, negatedCheck, strict);
        if (state != null) {
          return createState(left, state);
        }
      }
    }
    return super.computeStateFromConditionalGuard(left, right, operationType, result);
  }

  /**
   * Strict !== false excludes only false; loose != false also excludes null, since null == false
   * in PHP.
   */
  protected @Nullable PhpVariableDfaState createFalseComparisonState(PsiElement left, boolean negatedCheck, boolean strict) {
    if (negatedCheck) {
      var nullabilityState = strict ? PhpCompositeTypeState.NOT_FALSE : PhpCompositeTypeState.NOT_FALSE_NOT_NULL;
      return updateStrict(createState(left, nullabilityState), strict);
    }
    return null;
  }

  /**
   * Public entry point, also used by in_array handling, that delegates to the private builder.
   */
  public @Nullable PhpDfaBasedTypeState getPrimitiveTypeCheckState(PsiElement right, boolean negatedCheck, boolean strict) {
    return doGetPrimitiveTypeCheckState(right, negatedCheck, strict);
  }

  public static @Nullable PhpDfaBasedTypeState getIntBoundRangesState(@Nullable PsiElement element, boolean global) {
    // Without global resolution no range is computed and null is returned.
    return global ? getIntBoundRangesState(PhpType.global(element)) : null;
  }

  public static @Nullable PhpDfaBasedTypeState getIntBoundRangesState(@NotNull PhpType type) {
    // Each type part yields one range state, and the set drops states that compare equal. Any part
    // without bounds (UNKNOWN_RANGE), or no parts at all, gives null. One distinct state is
    // returned as is; several, e.g. two disjoint int ranges, become an ambiguous any-of state.
    var states = StreamEx.of(type.getTypesWithParametrisedParts())
      .map(PhpType::getIntRangeBounds)
      .map(PhpDfaBaseStateConditionDFAnalyzer::createRangeState)
      .toSet();
    if (!states.isEmpty() && !states.contains(UNKNOWN_RANGE)) {
      PhpDfaBasedTypeState onlyState = ContainerUtil.getOnlyItem(states);
      return onlyState != null ? onlyState
                               : new PhpAmbiguousCompositeTypeState(states.toArray(PhpCompositeTypeState.EMPTY_ARRAY));
    }
    return null;
  }

  /**
   * Returns a state describing the given int range.
   *
   * @param range range or null. If null is supplied, then {@link #UNKNOWN_RANGE} is returned
   */
  public static @NotNull PhpDfaBasedTypeState createRangeState(@Nullable Range<Integer> range) {
    // For a range 0..10, the result combines a >= 0 check with a <= 10 check under the name Range.
    if (range == null) {
      return UNKNOWN_RANGE;
    }

    PhpIntRangeCheckDfaBasedTypeState lowerCheck =
      new PhpIntRangeCheckDfaBasedTypeState(PhpRangeCheckDfaBasedTypeState.Operand.GREATER_EQ, range.getFrom());
    PhpIntRangeCheckDfaBasedTypeState upperCheck =
      new PhpIntRangeCheckDfaBasedTypeState(PhpRangeCheckDfaBasedTypeState.Operand.LOWER_EQ, range.getTo());
    return new PhpDfaDelegateBasedTypeState("Range", lowerCheck, upperCheck);
  }

  private @Nullable PhpDfaBasedTypeState doGetPrimitiveTypeCheckState(PsiElement right,
                                                                    boolean negatedCheck,
                                                                    boolean strict) {
    // $x === max($a, 5) or $x === foo() gives a state derived from the call, wrapped so it
    // remembers that call; only positive strict comparisons with global resolution qualify.
    if (myGlobal && right instanceof FunctionReference && strict && !negatedCheck) {
      var state = tryCreateStateFromFunctionCall((FunctionReference)right);
      if (state != null) {
        return new PhpFunctionCallDfaState(state, (FunctionReference)right);
      }
    }
    Pair<PhpType, PsiElement> scalar = getTypeFromIdentityCheckOnScalar(right, myGlobal);
    // Operands count as scalar literals unless they are a unary expression other than a negative
    // number (e.g. a cast), a concatenation, or a constant or class-constant reference.
    boolean isScalar = (!(scalar.second instanceof UnaryExpression) || isUnaryNumber(scalar.second)) &&
                       !(scalar.second instanceof ConcatenationExpression) &&
                       !(scalar.second instanceof ConstantReference) &&
                       !(scalar.second instanceof ClassConstantReference);
    // A literal with no resolved type whose value is still constant-evaluable is treated as a bool
    // operand and no longer counts as scalar.
    if (isScalar && scalar.first.isEmpty()) {
      if (PhpExpressionAlwaysConstantEvaluator.ConstantValue.fromValue(right, myGlobal) !=
          PhpExpressionAlwaysConstantEvaluator.ConstantValue.UNKNOWN) {
        // the value can be evaluated to a constant, treat it as a boolean operand
        scalar = Pair.create(PhpType.BOOLEAN, right);
        isScalar = false;
      }
    }
    // An empty checker type means the operand maps to no primitive check, so null is returned.
    var primitiveTypeCheckerTypeFromName = PhpTypeConditionDFAnalyzer.getPrimitiveTypeCheckerTypeFromName(scalar.first);
    if (!primitiveTypeCheckerTypeFromName.isEmpty()) {
      // The descriptor is null when no PSI operand was found; strict operators pick the
      // strict-comparison variant.
      PhpDfaDelegateBasedTypeState.PhpPrimitiveTypeCheckOperandDescriptor operandDescriptor =
        scalar.second != null ? new PhpPrimitiveTypeCheckOperandPsiBasedDescriptor(scalar.second) : null;
      return strict ? new PhpDfaDelegateBasedTypeState.PhpPrimitiveTypeCheckByStrictComparison(primitiveTypeCheckerTypeFromName,
                                                                                               operandDescriptor,
                                                                                               negatedCheck,
                                                                                               isScalar)
                    : new PhpDfaDelegateBasedTypeState.PhpPrimitiveTypeCheckByComparison(primitiveTypeCheckerTypeFromName,
                                                                                         operandDescriptor,
                                                                                         negatedCheck,
                                                                                         isScalar);
    }
    return null;
  }

  private static @Nullable PhpDfaBasedTypeState tryCreateStateFromFunctionCall(@NotNull FunctionReference right) {
    // min/max calls are tried first; if no range checks come out of their arguments, the declared
    // return types are used as for any other call.
    boolean isMaxCall = PhpCodeInsightUtil.isGlobalFunctionCallWithName(right, "max");
    if (isMaxCall || PhpCodeInsightUtil.isGlobalFunctionCallWithName(right, "min")) {
      PhpDfaDelegateBasedTypeState state = tryCreateStateFromMinMaxCall(right, isMaxCall);
      if (state != null) {
        return state;
      }
    }
    // Calls on an object whose class type resolves ambiguously are skipped, as are calls that
    // resolve to any PhpDoc-declared method.
    if (right instanceof MemberReference && new PhpType().add(((MemberReference)right).getClassReference()).global(right.getProject()).isAmbiguous()) {
      return null;
    }
    Collection<Function> functions = right.multiResolveStrict(Function.class);
    if (ContainerUtil.exists(functions, f -> f instanceof PhpDocMethod)) {
      return null;
    }
    // Return types of all resolve targets are joined into one union, starting from an empty type.
    PhpType type =
      functions
        .stream()
        .map(PhpDfaBaseStateConditionDFAnalyzer::getLargestPossibleDeclaredType)
        .reduce(new PhpType(), PhpType::add);
    return createCompositeTypeFromReferenceResolvedType(right, type);
  }

  public static @Nullable PhpDfaBasedTypeState createCompositeTypeFromReferenceResolvedType(@NotNull PhpReference reference, PhpType type) {
    // A nullsafe ?-> call can yield null, so NULL is added to the passed type, which is changed in
    // place; an empty type stays empty.
    if (!type.isEmpty() && reference instanceof MemberReference && ((MemberReference)reference).hasNullSafeDereference()) {
      type.add(PhpType.NULL);
    }
    return PhpPreviousVariableDfaAnalyzerProcessor.creteCompositeState(type.getTypes(), Stream.empty());
  }

  private static PhpType getLargestPossibleDeclaredType(Function f) {
    // Before PHP 8.1 a tentative return type is not enforced, so the method is treated as
    // returning mixed.
    if (f instanceof Method &&
        PhpHierarchyChecksInspection.hasTentativeReturnTypeAttribute((Method)f) &&
        !PhpLanguageLevel.current(f.getProject()).isAtLeast(PhpLanguageLevel.PHP810)) {
      return PhpType.MIXED;
    }
    // An abstract method with no declared type takes the union of its overrides' types; the first
    // non-abstract override without a type stops the walk, and then, or when nothing was
    // collected, the result is MIXED.
    if (f instanceof Method && ((Method)f).isAbstract() && f.getDeclaredType().isEmpty()) {
      PhpType type = new PhpType();
      Ref<Boolean> noTypeInOverridingMethodExists = new Ref<>(false);
      PhpClassHierarchyUtils.processOverridingMethods((Method)f, (method, subClass, previousClass) -> {
        PhpType overridingType = method.getDeclaredType().global(f.getProject());
        if (overridingType.isEmpty() && !method.isAbstract()) {
          noTypeInOverridingMethodExists.set(true);
          return false;
        }
        type.add(overridingType);
        return true;
      });
      return noTypeInOverridingMethodExists.get() || type.isEmpty() ? PhpType.MIXED : type;
    }
    // A function with no declared type counts as returning mixed.
    PhpType type = f.getDeclaredType().global(f.getProject());
    return type.isEmpty() ? PhpType.MIXED : type;
  }

  private static @Nullable PhpDfaDelegateBasedTypeState tryCreateStateFromMinMaxCall(@NotNull FunctionReference right, boolean isMaxCall) {
    // The result of max(...) is >= each argument and that of min(...) is <= each; a single
    // array-literal argument has its values used instead. Arguments that give no range check are
    // dropped, and null is returned if none remain.
    IElementType token = isMaxCall ? PhpTokenTypes.opGREATER_OR_EQUAL : PhpTokenTypes.opLESS_OR_EQUAL;
    PsiElement[] parameters = right.getParameters();
    Stream<? extends PsiElement> arguments = parameters.length == 1 && parameters[0] instanceof ArrayCreationExpressionImpl ?
                                             ((ArrayCreationExpressionImpl)parameters[0]).values() : Stream.of(parameters);
    PhpRangeCheckDfaBasedTypeState[] states = StreamEx.of(arguments)
      .map(a -> PhpRangeCheckDfaBasedTypeState.tryToCreate(a, token, true, true))
      .nonNull().toArray(PhpRangeCheckDfaBasedTypeState.class);
    return states.length > 0 ? new PhpDfaDelegateBasedTypeState((isMaxCall ? "max" : "min") + " call", states) : null;
  }

  /**
   * Returns the operand's type paired with the element that supplies it: a cast gives its cast
   * type, literal-like operands their global type, an array literal ARRAY, anything else (EMPTY,
   * null). Static constant references count only when global is set.
   */
  public static Pair<PhpType, PsiElement> getTypeFromIdentityCheckOnScalar(PsiElement element, boolean global) {
    if (element instanceof UnaryExpression) {
      PhpType type = PhpTypeAnalyserVisitor.getCastOperationType(PsiUtilCore.getElementType(((UnaryExpression)element).getOperation()));
      if (!type.isEmpty()) {
        return Pair.create(type, element);
      }
    }
    if (element instanceof PhpExpression && ((element instanceof ConcatenationExpression) || PhpPsiUtil.isOfType(element, PhpElementTypes.SCALARS) || isUnaryNumber(element) ||
                                             PhpLangUtil.isTrue(element) || PhpLangUtil.isFalse(element) ||
                                             global && isStaticConstantReference(element, true))) {
      return Pair.create(((PhpExpression)element).getGlobalType(), element);
    }
    if (element instanceof ArrayCreationExpression) {
      return Pair.create(PhpType.ARRAY, element);
    }
    return Pair.create(PhpType.EMPTY, null);
  }

  private static boolean isUnaryNumber(PsiElement element) {
    // True for negative numeric literals such as -5.
    return (element instanceof UnaryExpression) &&
           PhpPsiUtil.isOfType(((UnaryExpression)element).getOperation(),
                               PhpTokenTypes.opMINUS) &&
           PhpPsiUtil.isOfType(((UnaryExpression)element).getValue(), PhpElementTypes.NUMBER);
  }

  /**
   * A class constant on an explicit class reference always counts; a plain constant counts unless
   * global is set and any resolve target was declared through define().
   */
  public static boolean isStaticConstantReference(PsiElement element, boolean global) {
    if (element instanceof ClassConstantReference && ((ClassConstantReference)element).getClassReference() instanceof ClassReference) {
      return true;
    }
    if (element instanceof ConstantReference) {
      return !global || !ContainerUtil.exists(((ConstantReference)element).multiResolveStrict(Constant.class),
                                              PhpDefine.class::isInstance);
    }
    return false;
  }

  /**
   * True for operands that loosely equal null: '' and '0' strings, zero numbers and false.
   */
  public static boolean nonStrictNullValue(@Nullable PsiElement element) {
    if (element instanceof StringLiteralExpression) {
      String contents = ((StringLiteralExpression)element).getContents();
      return contents.isEmpty() || contents.equals("0");
    }
    return isZero(element) || PhpLangUtil.isFalse(element);
  }

  public static boolean isZero(@Nullable PsiElement element) {
    // Matched by exact source text, so only the spellings 0 and 0.0 count.
    if (PhpPsiUtil.isOfType(element, PhpElementTypes.NUMBER)) {
      String text = element.getText();
      return text.equals("0") || text.equals("0.0");
    }
    return false;
  }

  protected static PhpVariableDfaState updateStrict(PhpVariableDfaState state, boolean strict) {
    return strict ? new PhpVariableDfaState(state.getVariableName(), new PhpStrictVariableDfaState(state.getState())) : state;
  }

  /**
   * Returns null for non-variables; otherwise NOT_NULL or NULL depending on the flag.
   */
  private @Nullable PhpVariableDfaState computeNullabilityState(PsiElement elementToCheck, boolean isNotNullCheck) {
    if (!needToProcessElement(elementToCheck)) {
      return null;
    }
    PhpDfaBasedTypeState state = isNotNullCheck ? PhpCompositeTypeState.NOT_NULL : PhpCompositeTypeState.NULL;
    return createState(elementToCheck, state);
  }

  /**
   * Base rule: only plain variables get states. Subclasses may widen it, and createState relies on
   * it holding.
   */
  protected boolean needToProcessElement(PsiElement elementToProcess) {
    return elementToProcess instanceof Variable;
  }

  /**
   * A null merge, e.g. states of two different variables, or a result with an empty name becomes
   * EMPTY.
   */
  private PhpVariableDfaState merge(@NotNull PhpVariableDfaState leftOperand, @NotNull PhpVariableDfaState rightOperand, boolean ambiguousResult) {
    PhpVariableDfaState merge = mergeInner(leftOperand, rightOperand, ambiguousResult);
    return merge != null && !StringUtil.isEmpty(merge.getVariableName()) ? merge : PhpVariableDfaState.EMPTY;
  }

  protected PhpVariableDfaState createState(PhpVariableDfaState merge, boolean ambiguousResult) {
    // Keeps the variable name but replaces the state with AMBIGUOUS.
    return ambiguousResult ? new PhpVariableDfaState(merge.getVariableName(), PhpCompositeTypeState.AMBIGUOUS) : merge;
  }

  private PhpVariableDfaState mergeInner(@NotNull PhpVariableDfaState leftOperand,
                                         @NotNull PhpVariableDfaState rightOperand,
                                         boolean ambiguousResult) {
    // An UNKNOWN side leaves the other side's state, unless the result is ambiguous. For $x ||
    // foo() on the true branch, foo() adds nothing, but $x becomes AMBIGUOUS because either
    // operand may have held.
    if (leftOperand.getState() == PhpCompositeTypeState.UNKNOWN) {
      return createState(rightOperand, ambiguousResult || myAmbiguousCompositeState);
    }
    else if (rightOperand.getState() == PhpCompositeTypeState.UNKNOWN) {
      return createState(leftOperand, ambiguousResult || myAmbiguousCompositeState);
    }
    else if (rightOperand.equals(leftOperand)) {
      return rightOperand;
    }
    else if (PhpLangUtil.equalsVariableNames(leftOperand.getVariableName(), rightOperand.getVariableName())) {
      // same variable: combine both states
      PhpDfaBasedTypeState state =
        ambiguousResult ?
        new PhpAmbiguousCompositeTypeState(leftOperand.getState(), rightOperand.getState()) :
        new PhpCompositeTypeState(leftOperand.getState(), rightOperand.getState());
      return new PhpVariableDfaState(leftOperand.getVariableName(), state);
    }
    return null;
  }

  @Override
  public @NotNull PhpVariableDfaState and(@NotNull PhpVariableDfaState v1,
                                            @NotNull PhpVariableDfaState v2,
                                            boolean conditionResult) {
    // && true means both hold (combine); && false means at least one failed (ambiguous).
    return merge(v1, v2, !conditionResult);
  }

  @Override
  public @NotNull PhpVariableDfaState or(@NotNull PhpVariableDfaState v1,
                                           @NotNull PhpVariableDfaState v2,
                                           boolean conditionResult) {
    // || true means at least one held (ambiguous); || false means both failed (combine).
    return merge(v1, v2, conditionResult);
  }

  @Override
  public PhpVariableDfaState getEmpty() {
    return PhpVariableDfaState.EMPTY;
  }

  /**
   * EMPTY carries an empty name and the UNKNOWN state, which merge treats as neutral; copy keeps
   * the name and swaps in the state.
   */
  public static class PhpVariableDfaState extends PhpDfaBasedAnalyzerProcessor.PhpVariableDfaState<PhpDfaBasedTypeState> {
    public static final PhpVariableDfaState EMPTY = new PhpVariableDfaState("", PhpCompositeTypeState.UNKNOWN);

    public PhpVariableDfaState(CharSequence variableName, PhpDfaBasedTypeState state) {
      super(variableName, state);
    }

    @Override
    public PhpDfaBasedAnalyzerProcessor.PhpVariableDfaState<PhpDfaBasedTypeState> copy(PhpDfaBasedTypeState state) {
      return new PhpVariableDfaState(getVariableName(), state);
    }
  }

  /**
   * Produced for a false is_* check; applying it removes the checker's contract type from the
   * variable's type.
   */
  public static class PhpPrimitiveTypeExclusionState extends PhpDfaBasedTypeState {
    private final PhpType myExclusionType;
    private final String myPrimitiveTypeCheckerName;

    @Override
    public int getCustomHashCode() {
      // Hashes both the excluded type and the checker name, so exclusions from different checkers
      // hash apart.
      return Objects.hash(myExclusionType, myPrimitiveTypeCheckerName);
    }

    /**
     * Private, so only code in this file creates these, through
     * createNotNullByPrimitiveTypeCheckerState.
     */
    private PhpPrimitiveTypeExclusionState(PhpType type, @NotNull String primitiveTypeCheckerName) {
      super("PRIMITIVE TYPE EXCLUSION");
      myExclusionType = type;
      myPrimitiveTypeCheckerName = primitiveTypeCheckerName;
    }

    @Override
    public PhpType applyType(PhpType type) {
      // Works on a fresh PhpType so the add() calls do not change the caller's type.
      PhpType tmp = new PhpType().add(type);
      // For is_array, a type overlapping iterable gets Traversable added after the ITERABLE filter
      // runs, before the primitive exclusions.
      if (myPrimitiveTypeCheckerName.equals("is_array") && PhpType.intersects(tmp, PhpType.ITERABLE)) {
        tmp = tmp.filter(PhpType.ITERABLE).add(PhpType.TRAVERSABLE);
      }

      for (String t : myExclusionType.getTypes()) {
        tmp = tmp.filterOutIncompleteTypesAware(new PhpExcludeTypeTP.PhpPrimitiveTypeExclusion(t));
      }
      return tmp;
    }

    public String getPrimitiveTypeCheckerName() {
      return myPrimitiveTypeCheckerName;
    }
  }

  /**
   * Exact-class state built from get_class($x) == Name; it refines the instanceof state with
   * exact-class rules.
   */
  public static class PhpClassEqualToState extends PhpInstanceofTypeState {
    protected PhpClassEqualToState(@Nullable String fqn, PhpDfaBasedTypeState... states) {
      super(fqn, states);
    }

    /**
     * True when both states name exact classes and the names differ.
     */
    private boolean iDifferentFQN(@NotNull PhpDfaBasedTypeState state) {
      return myClassFqn != null && state instanceof PhpClassEqualToState &&
             !Objects.equals(((PhpClassEqualToState)state).myClassFqn, myClassFqn);
    }

    @Override
    public boolean coveredBy(Project project,
                             @NotNull PhpDfaBasedTypeState state,
                             boolean global,
                             MultiMap<PhpDfaBasedTypeState, PhpDfaBasedTypeState> skippedStates) {
      // Another exact-class state covers this one only when the FQNs are equal; a null FQN uses
      // the instanceof rules.
      if (myClassFqn != null && state instanceof PhpClassEqualToState) {
        return Objects.equals(((PhpClassEqualToState)state).myClassFqn, myClassFqn);
      }
      return super.coveredBy(project, state, global, skippedStates);
    }

    @Override
    public boolean excludedBy(Project project,
                              @NotNull PhpDfaBasedTypeState state,
                              boolean global,
                              MultiMap<PhpDfaBasedTypeState, PhpDfaBasedTypeState> skippedStates) {
      // Two different exact classes cannot both hold, so such a pair excludes each other; every
      // other case uses the instanceof rules.
      if (iDifferentFQN(state)) {
        return true;
      }
      return super.excludedBy(project, state, global, skippedStates);
    }

    public static PhpClassEqualToState createClassEqualInstance(Project project, String fqn, boolean global) {
      // Delegate states are resolved from the FQN, using global resolution when it is enabled.
      return new PhpClassEqualToState(fqn, getDelegates(project, fqn, global));
    }
  }

  /**
   * Wraps the state derived from a compared call together with that call, named after the
   * function.
   */
  public static class PhpFunctionCallDfaState extends PhpDfaBasedTypeState {
    private final @NotNull PhpDfaBasedTypeState myState;
    private final FunctionReference myCall;

    private PhpFunctionCallDfaState(@NotNull PhpDfaBasedTypeState state, @NotNull FunctionReference call) {
      super("function call " + call.getName());
      myState = state;
      myCall = call;
    }

    public FunctionReference getCall() {
      return myCall;
    }

    @Override
    public boolean coveredBy(Project project,
                             @NotNull PhpDfaBasedTypeState state,
                             boolean global,
                             MultiMap<PhpDfaBasedTypeState, PhpDfaBasedTypeState> skippedStates) {
      // Two call-derived states never cover each other; for any other state the wrapped state
      // decides.
      if (state instanceof PhpFunctionCallDfaState) {
        return false;
      }
      return myState.coveredBy(project, state, global, skippedStates);
    }

    @Override
    public boolean excludedBy(Project project,
                              @NotNull PhpDfaBasedTypeState state,
                              boolean global,
                              MultiMap<PhpDfaBasedTypeState, PhpDfaBasedTypeState> skippedStates) {
      // Two call-derived states never exclude each other; for any other state the wrapped state
      // decides.
      if (state instanceof PhpFunctionCallDfaState) {
        return false;
      }
      return myState.excludedBy(project, state, global, skippedStates);
    }
  }
}
