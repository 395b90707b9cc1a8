/*
 * Models facts learned about a PHP value during data-flow analysis as type states built from
 * ordered delegate states. Applying a state runs each delegate's applyType in array order and then
 * a per-subclass hook. By default, coverage and exclusion hold if the base class check holds or
 * any delegate's check does. The nested classes model primitive checker calls such as is_array,
 * instanceof tests, and loose and strict comparisons against an operand. Operands are reached
 * through a descriptor interface with a PSI-backed implementation. A strict comparison embeds a
 * loose comparison as one of its delegates and consults it for coverage and exclusion, and several
 * checks compare against the shared static instances by identity.
 */
package com.jetbrains.php.codeInsight.typeInference;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.CachedValue;
import com.intellij.util.ArrayUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.PhpIndexImpl;
import com.jetbrains.php.codeInsight.dataFlow.type.PhpTypeConditionDFAnalyzer;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.debug.xdebug.debugger.dfa.XdebugStackFramePrimitiveOperandDescriptor;
import com.jetbrains.php.lang.PhpCodeValidationUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.controlFlow.PhpSideEffectDetector;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.PhpPreviousDfaBaseStateConditionDFAnalyzer;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.PhpRangeCheckDfaBasedTypeState;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.PhpStateArgumentInfo;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.PhpStateWithArgumentInfo;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpExcludeTypeTP;
import com.jetbrains.php.lang.psi.resolve.types.PhpOnlyArrayFilterTypeProvider;
import com.jetbrains.php.lang.psi.resolve.types.PhpOptionalCompletionTP;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.util.PhpStringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base for composite states: the delegate array fixes both the order of type narrowing and the set
 * of states consulted when checking coverage or exclusion.
 */
public class PhpDfaDelegateBasedTypeState extends PhpDfaBasedTypeState {
  /**
   * Non-null value that is not a scalar: NOT_NULL narrows first, then scalar primitives are
   * filtered out. Among primitive checkers, only is_object, is_callable and is_countable leave it
   * possible.
   */
  public static final PhpDfaBasedTypeState NOT_PRIMITIVE = new PhpDfaDelegateBasedTypeState("NOT_PRIMITIVE", NOT_NULL) {
    @Override
    public PhpType applyTypeAfterDelegates(PhpType type) {
      // Runs after NOT_NULL has already been applied by the inherited applyType, so the filter
      // sees a type with null removed.
      return type.filterScalarPrimitives();
    }

    @Override
    public boolean excludedBy(Project project, @NotNull PhpDfaBasedTypeState state, boolean global,
                              MultiMap<PhpDfaBasedTypeState, PhpDfaBasedTypeState> skippedStates) {
      if (state instanceof PhpNotNullByPrimitiveTypeChecker checker) {
        // only these checks may hold for non-primitive values
        if (!PhpNotNullByPrimitiveTypeChecker.mayBeNonPrimitive(checker)) return true;
      }
      // Other states fall through to the composite rule: excluded if the base check or the
      // NOT_NULL delegate is excluded.
      return super.excludedBy(project, state, global, skippedStates);
    }
  };

  /**
   * Applies NOT_FALSE and then NOT_NULL, and is covered or excluded whenever either part is,
   * through the composite rules.
   */
  public static final PhpDfaBasedTypeState NOT_FALSE_NOT_NULL = new PhpDfaDelegateBasedTypeState("NOT_FALSE_NOT_NULL", NOT_FALSE, NOT_NULL);
  /**
   * Kept exactly as passed, without a copy. Instances built from a shared static array, such as
   * the instanceof delegate sets, therefore all refer to the same array.
   */
  protected final PhpDfaBasedTypeState[] myDelegates;

  public PhpDfaDelegateBasedTypeState(@NotNull String name, PhpDfaBasedTypeState... delegates) {
    super(name);
    myDelegates = delegates;
  }

  @Override
  public int getCustomHashCode() {
    // Hash mixes the name with each delegate's custom hash in order. For delegates A then B,
    // delegatesHash = 31 * (31 * 1 + hA) + hB, so the same delegates in another order usually hash
    // differently.
    int prime = 31;
    int result = Objects.hash(myName);
    int delegatesHash = 1;
    for (PhpDfaBasedTypeState state : myDelegates) {
      delegatesHash = prime * delegatesHash + state.getCustomHashCode();
    }

    return prime * result + delegatesHash;
  }

  @Override
  public PhpType applyType(PhpType type) {
    // Passes the stored delegates. The strict-comparison subclass overrides the two-argument form
    // to drop some of them before narrowing.
    return applyType(type, myDelegates);
  }

  /**
   * Folds the type through the delegates left to right, each seeing the previous result. The
   * subclass hook then gets the fully narrowed type.
   */
  protected PhpType applyType(PhpType type, PhpDfaBasedTypeState[] delegates) {
    for (PhpDfaBasedTypeState state: delegates) {
      type = state.applyType(type);
    }
    return applyTypeAfterDelegates(type);
  }

  @Override
  public boolean coveredBy(Project project, @NotNull PhpDfaBasedTypeState state, boolean global,
                           MultiMap<PhpDfaBasedTypeState, PhpDfaBasedTypeState> skippedStates) {
    // True when the base check holds or any single delegate is covered by the given state.
    // Delegates are asked through the three-argument overload, so skippedStates is not passed down
    // to them.
    return super.coveredBy(project, state, global, skippedStates) || ContainerUtil.exists(myDelegates, e -> e.coveredBy(project, state, global));
  }

  @Override
  public boolean excludedBy(Project project, @NotNull PhpDfaBasedTypeState state, boolean global,
                            MultiMap<PhpDfaBasedTypeState, PhpDfaBasedTypeState> skippedStates) {
    // Same shape as coveredBy: one excluded delegate is enough to exclude the whole composite, and
    // skippedStates again stays at this level.
    return super.excludedBy(project, state, global, skippedStates) || ContainerUtil.exists(myDelegates, e -> e.excludedBy(project, state, global));
  }

  /**
   * Hook that runs after all delegates have narrowed the type; identity unless a subclass adds its
   * own filtering.
   */
  protected PhpType applyTypeAfterDelegates(PhpType type) {
    return type;
  }

  /**
   * Only a NUMBER token whose text Integer.parseInt accepts gives a value. For example, "42"
   * yields 42, while "1.5", "0x1A" or "3000000000" throw NumberFormatException and yield null, as
   * does any non-number element.
   */
  @Nullable
  public static Integer getValue(PsiElement operand) {
    if (PhpPsiUtil.isOfType(operand, PhpElementTypes.NUMBER)) {
      try {
        return Integer.parseInt(operand.getText());
      }
      catch (NumberFormatException e) {
        return null;
      }
    }
    else {
      return null;
    }
  }

  /**
   * Streams the stored array directly. The strict comparison checks use it to look into the parts
   * of a PhpExhaustiveDelegateState.
   */
  public Stream<PhpDfaBasedTypeState> delegates() {
    return Arrays.stream(myDelegates);
  }

  /**
   * State after a primitive checker call such as is_array or is_string returned true. The name is
   * prefixed with "NOT_NULL_BY_PRIMITIVE: ", NOT_NULL is the default delegate, and type contracts
   * from PhpTypeConditionDFAnalyzer decide coverage and exclusion between checkers.
   */
  public static class PhpNotNullByPrimitiveTypeChecker extends PhpDfaDelegateBasedTypeState {
    /**
     * is_callable is never excluded by itself, by instanceof states or by NOT_PRIMITIVE. Other
     * checkers exclude it unless they are is_string, is_array or is_object.
     */
    public static final PhpDfaDelegateBasedTypeState.PhpNotNullByPrimitiveTypeChecker IS_CALLABLE_CHECK = new PhpNotNullByPrimitiveTypeChecker("is_callable") {
      @Override
      public boolean excludedBy(Project project, @NotNull PhpDfaBasedTypeState state, boolean global,
                                MultiMap<PhpDfaBasedTypeState, PhpDfaBasedTypeState> skippedStates) {
        // Must come before the instanceof branch: "is_callable" is not in mayBeCallable's list, so
        // without this line the state would be excluded by itself.
        if (state == IS_CALLABLE_CHECK) return false;
        if (state instanceof PhpNotNullByPrimitiveTypeChecker notNull) {
          return !mayBeCallable(notNull);
        }
        // Object states are compatible here because an object value can still pass is_callable.
        if (state instanceof PhpDfaDelegateBasedTypeState.PhpInstanceofTypeState || state == NOT_PRIMITIVE) return false;

        return super.excludedBy(project, state, global, skippedStates);
      }
    };

    /**
     * Exact, case-sensitive string comparison, so a checker stored as "IS_STRING" would not match,
     * unlike is(), which goes through PhpLangUtil.equalsFunctionNames.
     */
    private static boolean mayBeCallable(PhpNotNullByPrimitiveTypeChecker notNull) {
      String name = notNull.getPrimitiveTypeCheckerName();
      return name.equals("is_string") || name.equals("is_array") || name.equals("is_object");
    }

    // is_object, is_callable and is_countable are the only checks a non-scalar value can pass.
    private static boolean mayBeNonPrimitive(PhpNotNullByPrimitiveTypeChecker notNull) {
      // Uses the same exact-match comparison as mayBeCallable. NOT_PRIMITIVE and this class's
      // excludedBy both rely on it.
      String name = notNull.getPrimitiveTypeCheckerName();
      return "is_object".equals(name) || "is_callable".equals(name) || "is_countable".equals(name);
    }

    /**
     * The non-array alternatives of is_iterable: two instanceof states built with the non-XML
     * delegate set, since createInstance(fqn) takes no project.
     */
    private static final PhpDfaBasedTypeState ITERABLE_SUPPORTED_CLASSES_STATES = new PhpAmbiguousCompositeTypeState(
      PhpInstanceofTypeState.createInstance("\\ArrayObject"),
      PhpInstanceofTypeState.createInstance("\\Traversable")
    );

    /**
     * True only for a resolved, non-plural type string that is a non-extendable primitive, a
     * resource or number type, or \iterable. Unresolved signatures, \mixed, \array and plural
     * types all give false, so filterOut keeps them.
     */
    private static boolean isNonPluralResolvedPrimitiveType(String t) {
      return
        !PhpType.isUnresolved(t) && !"\\mixed".equals(t) && !"\\array".equals(t) && !PhpType.isPluralType(t) &&
        (PhpType.isNotExtendablePrimitiveType(t) || PhpType.isResourceOrNumberType(t) || "\\iterable".equals(t));
    }

    /**
     * Narrows a type to what may survive is_array. With no mixed, if a plural type exists and no
     * unresolved parts remain beyond omittable incomplete signatures, only the plurals are
     * returned. In local mode the plurals are wrapped for lazy resolution instead. Otherwise
     * \array is added. Example: global \int gives an empty plural set, so the result is just
     * \array.
     */
    @NotNull
    public static PhpType getOnlyArrayTypes(PhpType type, boolean global) {
      PhpType onlyPlurals = type.filterOut(PhpNotNullByPrimitiveTypeChecker::isNonPluralResolvedPrimitiveType);
      // A mixed component skips both precise branches, and because filterOut keeps \mixed, the
      // result is the mixed plurals plus \array.
      if (!PhpType.intersects(type, PhpType.MIXED)) {
        if (pluralExists(type) && !type.filterOut(PhpIndexImpl::incompleteSignatureCanBeOmitted).hasUnresolved()) {
          return onlyPlurals;
        }
        // Only local analysis defers to PhpOnlyArrayFilterTypeProvider. The global path falls
        // through and adds \array directly.
        if (!global) {
          return PhpOnlyArrayFilterTypeProvider.encode(onlyPlurals);
        }
      }
      return PhpType.or(onlyPlurals, PhpType.ARRAY);
    }

    /**
     * Checks each component type string; an empty type gives false.
     */
    private static boolean pluralExists(PhpType t) {
      return ContainerUtil.exists(t.getTypes(), PhpType::isPluralType);
    }

    /**
     * Uses a strict-variable NOT_NULL delegate instead of the plain NOT_NULL of the public
     * constructor. Before delegates run, the type is narrowed to arrays in local mode, because
     * global is always false here.
     */
    public static final PhpNotNullByPrimitiveTypeChecker IS_ARRAY_CHECK = new PhpNotNullByPrimitiveTypeChecker("is_array",
      new PhpStrictVariableDfaState(PhpDfaBasedTypeState.NOT_NULL)) {
      @Override
      public PhpType applyType(PhpType type) {
        return super.applyType(getOnlyArrayTypes(type, false));
      }

      @Override
      public boolean coveredBy(Project project, @NotNull PhpDfaBasedTypeState state, boolean global,
                               MultiMap<PhpDfaBasedTypeState, PhpDfaBasedTypeState> skippedStates) {
        // The field is read when the method runs, after class initialisation has assigned it, even
        // though it is declared below. An is_array fact is thus covered by the is_iterable state
        // by identity.
        return state == IS_ITERABLE_CHECK || super.coveredBy(project, state, global, skippedStates);
      }
    };

    /**
     * Typed as a plain delegate state, not a primitive checker, so instanceof tests for
     * PhpNotNullByPrimitiveTypeChecker never match it. Its delegates are NOT_NULL plus an
     * ambiguous choice between is_array and the iterable class states.
     */
    public static final PhpDfaBasedTypeState IS_ITERABLE_CHECK = new PhpDfaDelegateBasedTypeState("is_iterable", NOT_NULL,
           new PhpAmbiguousCompositeTypeState(IS_ARRAY_CHECK, ITERABLE_SUPPORTED_CLASSES_STATES) {

      // Identity applyType keeps the ambiguous alternatives from narrowing the type, so only
      // NOT_NULL changes it.
      @Override
      public PhpType applyType(PhpType type) {
        return type;
      }
    });
    /**
     * Function name as given. It is compared exactly in mayBeCallable and mayBeNonPrimitive, and
     * through PhpLangUtil.equalsFunctionNames in is() and the exclusion-state checks.
     */
    @NotNull
    private final String myPrimitiveTypeCheckerName;

    @NotNull
    public String getPrimitiveTypeCheckerName() {
      return myPrimitiveTypeCheckerName;
    }

    /**
     * Public form always delegates to plain NOT_NULL. Only the private constructor can supply
     * another delegate, as IS_ARRAY_CHECK does.
     */
    public PhpNotNullByPrimitiveTypeChecker(@NotNull String primitiveTypeCheckerName) {
      this(primitiveTypeCheckerName, NOT_NULL);
    }

    /**
     * The single delegate becomes the whole delegate array, and the display name embeds the
     * checker name.
     */
    private PhpNotNullByPrimitiveTypeChecker(@NotNull String primitiveTypeCheckerName, PhpDfaBasedTypeState arrayCheckState) {
      super("NOT_NULL_BY_PRIMITIVE: " + primitiveTypeCheckerName, arrayCheckState);
      myPrimitiveTypeCheckerName = primitiveTypeCheckerName;
    }

    @Override
    public int getCustomHashCode() {
      // Adds the checker name, so two checkers with the same delegates but different functions
      // hash differently.
      return Objects.hash(super.getCustomHashCode(), myPrimitiveTypeCheckerName);
    }

    /**
     * Strict comparison states never cover this. Another checker covers it if the other is
     * is_numeric and this checker's contract type lies within float|int, or if it is the same
     * function. A strict-variable state is unwrapped to its delegate. An exclusion state covers
     * this when both contracts exist and do not intersect.
     */
    @Override
    public boolean coveredBy(Project project, @NotNull PhpDfaBasedTypeState state, boolean global,
                             MultiMap<PhpDfaBasedTypeState, PhpDfaBasedTypeState> skippedStates) {
      if (state instanceof PhpPrimitiveTypeCheckByStrictComparison) return false;
      if (state instanceof PhpNotNullByPrimitiveTypeChecker) {
        if (((PhpNotNullByPrimitiveTypeChecker)state).getPrimitiveTypeCheckerName().equals("is_numeric")) {
          PhpTypeConditionDFAnalyzer.PhpTypeContract myTypeContract = PhpTypeConditionDFAnalyzer.getTypeFromPrimitiveTypeChecker(getPrimitiveTypeCheckerName());
          // A missing contract means this case is undecided, and the check falls through to the
          // same-function test below.
          if (myTypeContract != null && PhpType.FLOAT_INT.getTypes().containsAll(myTypeContract.getType().getTypes())) {
            return true;
          }
        }
        return is(state);
      }
      if (state instanceof PhpStrictVariableDfaState) {
        // Compares against the wrapped delegate through the three-argument overload, so
        // skippedStates is dropped on this path.
        return super.coveredBy(project, ((PhpStrictVariableDfaState)state).getDelegate(), global);
      }
      if (state instanceof PhpDfaBaseStateConditionDFAnalyzer.PhpPrimitiveTypeExclusionState) {
        PhpTypeConditionDFAnalyzer.PhpTypeContract myTypeContract = PhpTypeConditionDFAnalyzer.getTypeFromPrimitiveTypeChecker(myPrimitiveTypeCheckerName);
        PhpTypeConditionDFAnalyzer.PhpTypeContract typeContract =
          PhpTypeConditionDFAnalyzer.getTypeFromPrimitiveTypeChecker(((PhpDfaBaseStateConditionDFAnalyzer.PhpPrimitiveTypeExclusionState)state).getPrimitiveTypeCheckerName());
        // If either contract is null the answer is false, and unlike the other branches this does
        // not fall back to super.
        return myTypeContract != null && typeContract != null && !myTypeContract.intersects(typeContract);
      }
      return super.coveredBy(project, state, global, skippedStates);
    }

    /**
     * Exclusion rules in order: is_callable by mayBeCallable, and other checkers when both type
     * contracts exist and do not intersect. NOT_PRIMITIVE excludes unless this is a
     * non-scalar-capable checker, and an exclusion state excludes only when it negates the same
     * function. Otherwise the composite rule applies.
     */
    @Override
    public boolean excludedBy(Project project, @NotNull PhpDfaBasedTypeState state, boolean global,
                              MultiMap<PhpDfaBasedTypeState, PhpDfaBasedTypeState> skippedStates) {
      if (state == IS_CALLABLE_CHECK) return !mayBeCallable(this);
      if (state instanceof PhpNotNullByPrimitiveTypeChecker) {
        PhpTypeConditionDFAnalyzer.PhpTypeContract myTypeContract = PhpTypeConditionDFAnalyzer.getTypeFromPrimitiveTypeChecker(myPrimitiveTypeCheckerName);
        PhpTypeConditionDFAnalyzer.PhpTypeContract typeContract =
          PhpTypeConditionDFAnalyzer.getTypeFromPrimitiveTypeChecker(((PhpNotNullByPrimitiveTypeChecker)state).myPrimitiveTypeCheckerName);
        // If either contract is null the checkers are treated as compatible, and the result is
        // false rather than falling back to super.
        return myTypeContract != null && typeContract != null && !myTypeContract.intersects(typeContract);
      }
      if (state == NOT_PRIMITIVE) return !mayBeNonPrimitive(this);
      if (state instanceof PhpDfaBaseStateConditionDFAnalyzer.PhpPrimitiveTypeExclusionState) {
        return PhpLangUtil
          .equalsFunctionNames(((PhpDfaBaseStateConditionDFAnalyzer.PhpPrimitiveTypeExclusionState)state).getPrimitiveTypeCheckerName(), myPrimitiveTypeCheckerName);
      }
      return super.excludedBy(project, state, global, skippedStates);
    }

    @Override
    protected PhpType applyTypeAfterDelegates(PhpType type) {
      // Drops \mixed. The early return avoids rebuilding a type that has no unresolved signatures.
      PhpType res = super.applyTypeAfterDelegates(type).filterMixed();
      if (!res.hasUnresolved()) return res;
      // Each unresolved signature is signed with the optional-completion key; resolved entries
      // pass through unchanged.
      return res.map(s -> PhpType.isUnresolved(s) ? PhpOptionalCompletionTP.TYPE_KEY.sign(s) : s);
    }

    @Override
    public boolean is(PhpDfaBasedTypeState state) {
      return super.is(state) ||
             state instanceof PhpNotNullByPrimitiveTypeChecker &&
             PhpLangUtil.equalsFunctionNames(((PhpNotNullByPrimitiveTypeChecker)state).myPrimitiveTypeCheckerName, myPrimitiveTypeCheckerName);
    }
  }


  /**
   * State after an instanceof test. The class name may be null. In global mode, coverage and
   * exclusion between instanceof states use class convertibility and index lookups, while local
   * mode relies only on delegates.
   */
  public static class PhpInstanceofTypeState extends PhpDfaDelegateBasedTypeState {
    /**
     * Full set used when the class is known not to relate to \SimpleXMLElement: not false, not
     * null, not primitive, isset and not empty.
     */
    private static final PhpDfaBasedTypeState[] NON_XML_ELEMENT_DELEGATES =
      {NOT_FALSE_NOT_NULL, NOT_PRIMITIVE, PhpStrictVariableDfaState.ISSET, PhpCompositeTypeState.NOT_EMPTY_CHECK};

    /**
     * Reduced set for classes that might relate to \SimpleXMLElement: the not-false and not-empty
     * implications are left out.
     */
    private static final PhpDfaBasedTypeState[] POSSIBLY_XML_ELEMENT_DELEGATES =
      {NOT_PRIMITIVE, PhpStrictVariableDfaState.ISSET};

    /**
     * Cache key handed to PhpClassHierarchyUtils for the \SimpleXMLElement hierarchy lookup in
     * getDelegates.
     */
    @NotNull
    private static final Key<CachedValue<Collection<String>>> KEY = Key.create("php.simplexml.element.subclasses");

    @Nullable
    protected final String myClassFqn;

    /**
     * Protected so outside code goes through createInstance. The class name is part of the state
     * name, so null shows as "null".
     */
    protected PhpInstanceofTypeState(@Nullable String fqn, PhpDfaBasedTypeState... states) {
      super("NOT_NULL_BY_INSTANCEOF: " + fqn, states);
      myClassFqn = fqn;
    }

    @Override
    public boolean is(PhpDfaBasedTypeState state) {
      // Two instanceof states with class names equal under PhpLangUtil.equalsClassNames are
      // treated as the same state.
      return super.is(state) ||
             state instanceof PhpInstanceofTypeState &&
             sameInstanceofArgument((PhpInstanceofTypeState)state);
    }

    private boolean sameInstanceofArgument(PhpInstanceofTypeState state) {
      return PhpLangUtil.equalsClassNames(myClassFqn, state.myClassFqn);
    }

    /**
     * Extra exclusions apply only in global mode. A not-instanceof state excludes this exactly
     * when this is covered by the state it negates. Two instanceof states with known names,
     * neither convertible to the other, exclude each other only if both names resolve in the index
     * to non-empty sets containing no interface.
     */
    @Override
    public boolean excludedBy(Project project, @NotNull PhpDfaBasedTypeState state, boolean global,
                              MultiMap<PhpDfaBasedTypeState, PhpDfaBasedTypeState> skippedStates) {
      if (global) {
        if (state instanceof PhpPreviousDfaBaseStateConditionDFAnalyzer.PhpNotInstanceofTypeState) {
          // Duality with coveredBy: being covered by "instanceof X" means being excluded by "not
          // instanceof X". global is passed as true.
          return coveredBy(project, ((PhpPreviousDfaBaseStateConditionDFAnalyzer.PhpNotInstanceofTypeState)state).myState, true);
        } else if (state instanceof PhpInstanceofTypeState) {
          String otherClassFQN = ((PhpInstanceofTypeState)state).myClassFqn;

          if (myClassFqn != null && otherClassFQN != null && !convertibleFrom(project, myClassFqn, otherClassFQN) &&
             !convertibleFrom(project, otherClassFQN, myClassFqn)) {
            // Index lookups happen only after the cheaper convertibility checks have failed in
            // both directions.
            PhpIndex index = PhpIndex.getInstance(project);

            Collection<PhpClass> myClasses = index.getAnyByFQN(myClassFqn);
            Collection<PhpClass> otherClasses = index.getAnyByFQN(otherClassFQN);

            // unrelated non-interface classes cannot both match the same value
            if (!myClasses.isEmpty() && !ContainerUtil.exists(myClasses, PhpClass::isInterface) &&
               !otherClasses.isEmpty() && !ContainerUtil.exists(otherClasses, PhpClass::isInterface)) {
              return true;
            }
          }
        }
      }

      return super.excludedBy(project, state, global, skippedStates);
    }

    /**
     * Global mode only: a not-instanceof state covers this when this is excluded by its inner
     * state. Otherwise another instanceof state covers this when this class converts to that
     * class, so instanceof \Child is covered by instanceof \Base.
     */
    @Override
    public boolean coveredBy(Project project, @NotNull PhpDfaBasedTypeState state, boolean global,
                             MultiMap<PhpDfaBasedTypeState, PhpDfaBasedTypeState> skippedStates) {
      if (global) {
        if (state instanceof PhpPreviousDfaBaseStateConditionDFAnalyzer.PhpNotInstanceofTypeState) {
          return excludedBy(project, ((PhpPreviousDfaBaseStateConditionDFAnalyzer.PhpNotInstanceofTypeState)state).myState, true);
        } else if (state instanceof PhpInstanceofTypeState) {
          // An exact-class-equality state is also an instanceof state, but it never covers this
          // one on this path, and the fallback to super is skipped.
          if (state instanceof PhpDfaBaseStateConditionDFAnalyzer.PhpClassEqualToState) {
            return false;
          }

          if (myClassFqn != null && ((PhpInstanceofTypeState)state).myClassFqn != null &&
              convertibleFrom(project, myClassFqn, ((PhpInstanceofTypeState)state).myClassFqn)) {
            return true;
          }
        }
      }

      return super.coveredBy(project, state, global, skippedStates);
    }

    /**
     * Wraps each name in a single-class PhpType and asks whether the second name's type accepts
     * the first, using the project index.
     */
    private static boolean convertibleFrom(Project project, String myClassFQN, String otherClassFQN) {
      PhpType followingType = new PhpType().add(otherClassFQN);
      PhpType myType = new PhpType().add(myClassFQN);
      return followingType.isConvertibleFrom(myType, PhpIndex.getInstance(project));
    }

    @Override
    protected PhpType applyTypeAfterDelegates(PhpType type) {
      // After delegates, \mixed is removed. With a known class, that class is added, the result is
      // reduced to object types, and types outside the class's hierarchy are filtered
      // incomplete-type aware. Without a class, the filtered type is returned as is.
      PhpType t = super.applyTypeAfterDelegates(type).filterMixed();
      return myClassFqn != null ? new PhpType().add(t).add(myClassFqn).filterObject()
                                  .filterOutIncompleteTypesAware(new PhpExcludeTypeTP.PhpTypesOutsideClassHierarchyExclusion(myClassFqn))
                                : t;
    }

    /**
     * Chooses the delegate set from the \SimpleXMLElement hierarchy lookup. In local mode, or with
     * a null name, the reduced set is used.
     */
    public static PhpDfaDelegateBasedTypeState.PhpInstanceofTypeState createInstance(Project project, @Nullable String fqn, boolean global) {
      return new PhpInstanceofTypeState(fqn, getDelegates(project, fqn, global));
    }

    /**
     * Without a project, the full non-XML delegate set is assumed.
     */
    public static PhpInstanceofTypeState createInstance(@Nullable String fqn) {
      return new PhpInstanceofTypeState(fqn, NON_XML_ELEMENT_DELEGATES);
    }

    static PhpDfaBasedTypeState[] getDelegates(Project project, @Nullable String fqn, boolean global) {
      // The full set needs a known name, global mode, and a negative hierarchy lookup against
      // \SimpleXMLElement. Any other case keeps the reduced set.
      if (fqn != null && global && !PhpClassHierarchyUtils.subclassesOfBaseContainsFQN(project, fqn, "\\SimpleXMLElement", KEY)) {
        return NON_XML_ELEMENT_DELEGATES;
      }
      else {
        return POSSIBLY_XML_ELEMENT_DELEGATES;
      }
    }
  }

  /**
   * Read-only view of a comparison operand. Comparison states use it without depending on where
   * the operand comes from; implementations exist for PSI elements and for Xdebug stack-frame
   * values.
   */
  public interface PhpPrimitiveTypeCheckOperandDescriptor {
    String getText();

    boolean isZero();

    boolean isEmptyString();

    @NotNull
    List<PhpStateArgumentInfo> unwrapInfos(boolean global);

    @Nullable
    Integer getIntValue();

    boolean isFalse();

    boolean isTrue();

    /**
     * Returns a range-based state describing equality with this operand, or null when none applies
     * to the given state.
     */
    @Nullable
    PhpDfaDelegateBasedTypeState createRangeDelegate(PhpIntCapableComparisonState myState, @NotNull PhpDfaBasedTypeState state, boolean global);

    boolean nonStrictNullValue();

    boolean isScalar();

    boolean nonStringOrSimpleString();

    boolean isAllowedAsStaticValue();

    boolean isStaticConstantReference(boolean global);

    boolean isStringWithoutInterpolations();

    boolean areOperandsEquivalent(@NotNull PhpPrimitiveTypeCheckOperandDescriptor comparisonOperand2);

    boolean canContainSideEffect(boolean global);

    PhpType getTypeFromIdentityCheckOnScalar(boolean global);

    boolean isArrayCreationExpression();

    boolean isStringLiteralExpression();

    PhpLanguageLevel getLanguageLevel();

    @Nullable
    String getStringContents();
  }

  /**
   * Answers each descriptor query from one PSI element, mostly by element type checks and
   * PhpPsiUtil or analyzer helpers.
   */
  public static class PhpPrimitiveTypeCheckOperandPsiBasedDescriptor implements PhpPrimitiveTypeCheckOperandDescriptor {
    @NotNull
    private final PsiElement myOperand;

    public PhpPrimitiveTypeCheckOperandPsiBasedDescriptor(@NotNull PsiElement comparisonOperand) {
      myOperand = comparisonOperand;
    }

    @Override
    public String getText() {
      return myOperand.getText();
    }

    @Override
    public boolean isZero() {
      // Matches only the literal texts "0" and "0.0"; "00", "0e0" or "-0" give false.
      if (PhpPsiUtil.isOfType(myOperand, PhpElementTypes.NUMBER)) {
        String text = myOperand.getText();
        return text.equals("0") || text.equals("0.0");
      }
      return false;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      // Requires the exact same descriptor class, so a PSI descriptor is never equal to another
      // descriptor kind wrapping the same element.
      if (o == null || getClass() != o.getClass()) return false;
      PhpPrimitiveTypeCheckOperandPsiBasedDescriptor that = (PhpPrimitiveTypeCheckOperandPsiBasedDescriptor)o;
      return Objects.equals(myOperand, that.myOperand);
    }

    @Override
    public int hashCode() {
      return Objects.hash(myOperand);
    }

    @Override
    public boolean isEmptyString() {
      // True for a literal with empty contents, such as '' or "". Any non-literal is false.
      return myOperand instanceof StringLiteralExpression && ((StringLiteralExpression)myOperand).getContents().isEmpty();
    }

    @Override
    @NotNull
    public List<PhpStateArgumentInfo> unwrapInfos(boolean global) {
      // Collects PhpPsiElement children found by findChildrenNonStrict and keeps those for which
      // PhpStateArgumentInfo.tryCreateInfo returns a value; an empty list means no argument info.
      return PhpPsiUtil.findChildrenNonStrict(myOperand, PhpPsiElement.class).stream()
        .map(e -> PhpStateArgumentInfo.tryCreateInfo(e, global))
        .filter(Objects::nonNull)
        .collect(Collectors.toList());
    }

    @Override
    @Nullable
    public Integer getIntValue() {
      return PhpDfaDelegateBasedTypeState.getValue(myOperand);
    }

    @Override
    public boolean isFalse() {
      return PhpLangUtil.isFalse(myOperand);
    }

    @Override
    public boolean isTrue() {
      return PhpLangUtil.isTrue(myOperand);
    }

    @Override
    @Nullable
    public PhpDfaDelegateBasedTypeState createRangeDelegate(PhpIntCapableComparisonState myState, @NotNull PhpDfaBasedTypeState state,
                                                             boolean global) {
      // Works only for a variable range state on a constant reference, or an int range state when
      // the comparison has an int value.
      if (!isApplicable(myState, state)) return null;
      List<PhpRangeCheckDfaBasedTypeState> states = new ArrayList<>();
      // Builds the two bounds ">= operand" and "<= operand". For $x == 5 this is the closed range
      // from 5 to 5, either bound being skipped if it can't be created.
      ContainerUtil.addIfNotNull(states,
                                 PhpRangeCheckDfaBasedTypeState.tryToCreate(myOperand, PhpTokenTypes.opGREATER_OR_EQUAL, true, global));
      ContainerUtil.addIfNotNull(states, PhpRangeCheckDfaBasedTypeState.tryToCreate(myOperand, PhpTokenTypes.opLESS_OR_EQUAL, true, global));
      // A negated comparison or no created bounds gives null, which makes callers skip the range
      // test.
      return !myState.isNegated() && !states.isEmpty()
             ? new PhpCompositeTypeState("EQ", states.toArray(EMPTY_ARRAY))
             : null;
    }

    @Override
    public boolean nonStrictNullValue() {
      return PhpDfaBaseStateConditionDFAnalyzer.nonStrictNullValue(myOperand);
    }

    @Override
    public boolean isScalar() {
      return PhpPsiUtil.isOfType(myOperand, PhpElementTypes.SCALARS);
    }

    @Override
    public boolean nonStringOrSimpleString() {
      // True for any operand that is not a string literal, and for literals without interpolated
      // variables.
      return !(myOperand instanceof StringLiteralExpression) || isStringWithoutInterpolations();
    }

    @Override
    public boolean isAllowedAsStaticValue() {
      return PhpCodeValidationUtil.isAllowedAsStaticValue(myOperand);
    }

    @Override
    public boolean isStaticConstantReference(boolean global) {
      return PhpDfaBaseStateConditionDFAnalyzer.isStaticConstantReference(myOperand, global);
    }

    @Override
    public boolean isStringWithoutInterpolations() {
      return PhpPrimitiveTypeCheckByComparison.isStringWithoutInterpolations(myOperand);
    }

    /**
     * PSI against PSI: if either side is a string literal, both must be plain literals with
     * matching text after quote normalisation; otherwise PSI equivalence decides. Against a
     * runtime Xdebug operand, string contents, zero, false and true are compared in that order,
     * then int values or whitespace-insensitive text.
     */
    @Override
    public boolean areOperandsEquivalent(@NotNull PhpPrimitiveTypeCheckOperandDescriptor otherOperand) {
      if (otherOperand instanceof PhpPrimitiveTypeCheckOperandPsiBasedDescriptor) {
        PsiElement otherOperandPsi = ((PhpPrimitiveTypeCheckOperandPsiBasedDescriptor)otherOperand).myOperand;
        if (myOperand instanceof StringLiteralExpression || otherOperandPsi instanceof StringLiteralExpression) {
          // The casts hold because isStringWithoutInterpolations returns true only for
          // StringLiteralExpression operands.
          return isStringWithoutInterpolations() && otherOperand.isStringWithoutInterpolations() &&
                 PhpPrimitiveTypeCheckByComparison.unescapedStringContentsEquals(
                   (StringLiteralExpression)myOperand,
                   (StringLiteralExpression)otherOperandPsi
                 );
        }
        return PhpPsiUtil.areElementsEquivalent(myOperand, otherOperandPsi);
      } else if (otherOperand instanceof XdebugStackFramePrimitiveOperandDescriptor) {
        if (isStringLiteralExpression() && otherOperand.isStringLiteralExpression()) {
          return PhpPrimitiveTypeCheckByComparison.unescapedStringContentsEquals((StringLiteralExpression)myOperand,
                                                                                 otherOperand.getStringContents(),
                                                                                 false);
        }
        if (isZero()) return otherOperand.isZero();
        if (isFalse()) return otherOperand.isFalse();
        if (isTrue()) return otherOperand.isTrue();
        // The int test needs a non-null value on this side. For example PSI 5 matches runtime 5;
        // otherwise the texts must match ignoring whitespace.
        return getIntValue() != null && Objects.equals(getIntValue(), otherOperand.getIntValue()) ||
               StringUtil.equalsIgnoreWhitespaces(myOperand.getText(), otherOperand.getText());
      }
      return false;
    }

    @Override
    public boolean canContainSideEffect(boolean global) {
      return PhpSideEffectDetector.canContainSideEffect(myOperand, global);
    }

    @Override
    public PhpType getTypeFromIdentityCheckOnScalar(boolean global) {
      // Only the type half of the analyzer's pair result is returned.
      return PhpDfaBaseStateConditionDFAnalyzer.getTypeFromIdentityCheckOnScalar(myOperand, global).first;
    }

    @Override
    public boolean isArrayCreationExpression() {
      return myOperand instanceof ArrayCreationExpression;
    }

    @Override
    public boolean isStringLiteralExpression() {
      return myOperand instanceof StringLiteralExpression;
    }

    @Override
    public PhpLanguageLevel getLanguageLevel() {
      return PhpLanguageLevel.current(myOperand.getProject());
    }

    @Override
    @Nullable
    public String getStringContents() {
      return myOperand instanceof StringLiteralExpression ? ((StringLiteralExpression)myOperand).getContents() : null;
    }

    /**
     * Decides whether createRangeDelegate applies, using the state's argument-info class or the
     * comparison's int value.
     */
    private static boolean isApplicable(PhpIntCapableComparisonState myState, @NotNull PhpDfaBasedTypeState state) {
      return state instanceof PhpRangeCheckDfaBasedTypeState.PhpVariableRangeCheckDfaBasedTypeState &&
             ((PhpRangeCheckDfaBasedTypeState.PhpVariableRangeCheckDfaBasedTypeState)state).myArgumentInfo instanceof PhpStateArgumentInfo.PhpConstantReferenceArgumentInfo ||
             state instanceof PhpRangeCheckDfaBasedTypeState.PhpIntRangeCheckDfaBasedTypeState && myState.getValue() != null;
    }
  }

  /**
   * State after a loose comparison (== or !=) of a value with an operand. Its delegates come from
   * the operand kind, the negation and the language level. The type-name collection and the
   * operand decide coverage and exclusion against other comparison states.
   */
  public static class PhpPrimitiveTypeCheckByComparison extends PhpDfaDelegateBasedTypeState implements PhpIntCapableComparisonState, PhpStateWithArgumentInfo {
    private final static PhpDfaBasedTypeState[] EMPTY_STATES = EMPTY_ARRAY;
    /**
     * Added as an extra alternative to the ambiguous composite built for a comparison with zero.
     */
    public static final PhpDfaBasedTypeState DUMMY = new PhpDfaBasedTypeState("dummy");

    /**
     * Types tied to the comparison, compared as a whole collection by isSameType.
     */
    private final Collection<String> myPrimitiveTypeCheckerTypeFromName;
    @NotNull
    private final PhpPrimitiveTypeCheckOperandDescriptor myComparisonOperand;
    private final boolean myNegatedCheck;
    private final boolean myIsScalar;

    @Override
    public int getCustomHashCode() {
      // Includes every field, so comparisons that differ only in operand, negation or scalar flag
      // hash differently.
      return Objects.hash(super.getCustomHashCode(), myPrimitiveTypeCheckerTypeFromName, myComparisonOperand, myNegatedCheck, myIsScalar);
    }

    public PhpPrimitiveTypeCheckByComparison(Collection<String> primitiveTypeCheckerTypeFromName,
                                                @NotNull PhpPrimitiveTypeCheckOperandDescriptor comparisonOperand,
                                                boolean negatedCheck,
                                                boolean isScalar) {
      // The operand text is part of the name, and the delegates are computed before the fields are
      // assigned, using only the arguments.
      super("COMPARISON OPERAND " + comparisonOperand.getText(), getDelegates(comparisonOperand, negatedCheck));
      myPrimitiveTypeCheckerTypeFromName = primitiveTypeCheckerTypeFromName;
      myComparisonOperand = comparisonOperand;
      myNegatedCheck = negatedCheck;
      myIsScalar = isScalar;
    }

    @NotNull
    public PhpPrimitiveTypeCheckOperandDescriptor getComparisonOperand() {
      return myComparisonOperand;
    }

    public boolean operandIsWeaklyNull() {
      // True for operand text "0" or "0.0" and for an empty string literal. These values loosely
      // equal null-like values.
      return myComparisonOperand.isZero() || myComparisonOperand.isEmptyString();
    }

    /**
     * Builds the strict counterpart from the same four values; its delegates are recomputed by the
     * strict class.
     */
    public PhpDfaBasedTypeState createStrict() {
      return new PhpPrimitiveTypeCheckByStrictComparison(myPrimitiveTypeCheckerTypeFromName, myComparisonOperand, myNegatedCheck, myIsScalar);
    }

    @Override
    public Collection<PhpStateArgumentInfo> getInfo(boolean global) {
      return myComparisonOperand.unwrapInfos(global);
    }

    /**
     * Delegate choice by operand: none for non-scalar operands other than true and false, and none
     * for array literals. A string literal gives numeric-string nullability only for non-negated
     * comparisons with contents other than "0" and "0.0". A zero literal gives an ambiguous
     * choice. Other non-negated operands that are not null-like give NOT_NULL plus AMBIGUOUS.
     * false and true pick opposite nullability.
     */
    private static PhpDfaBasedTypeState[] getDelegates(@NotNull PhpPrimitiveTypeCheckOperandDescriptor comparisonOperand,
                                                       boolean negatedCheck) {
      if (!comparisonOperand.isScalar() && !comparisonOperand.isTrue() && !comparisonOperand.isFalse() ||
          comparisonOperand.isArrayCreationExpression()) {
        return EMPTY_STATES;
      }
      if (comparisonOperand.isStringLiteralExpression()) {
        String contents = comparisonOperand.getStringContents();
        if (contents != null && !contents.equals("0") && !contents.equals("0.0") && !negatedCheck) {
          // Example: $x == '' gives [NULL] before PHP 8 and no delegates from PHP 8 on; $x ==
          // 'abc' gives none before PHP 8 and [NOT_NULL] from PHP 8 on.
          return getNullabilityForNumericOperand(comparisonOperand.getLanguageLevel(), contents.isEmpty());
        }
        return EMPTY_STATES;
      }
      if (!negatedCheck && comparisonOperand.isZero()) {
        PhpDfaBasedTypeState[] zeroNullability = getNullabilityForNumericOperand(comparisonOperand.getLanguageLevel(), true);
        // Before PHP 8 this is ambiguous(NULL, DUMMY); from PHP 8 on the nullability part is
        // empty, leaving ambiguous(DUMMY).
        return new PhpDfaBasedTypeState[]{new PhpAmbiguousCompositeTypeState(ArrayUtil.append(zeroNullability, DUMMY))};
      }
      if (!comparisonOperand.nonStrictNullValue() && !negatedCheck) {
        return new PhpDfaBasedTypeState[] {PhpNullabilityByPrimitiveTypeCheck.NOT_NULL, PhpDfaBasedTypeState.AMBIGUOUS};
      }
      if (comparisonOperand.isFalse()) {
        return new PhpDfaBasedTypeState[] {getNullabilityForNonStrictOperand(negatedCheck)};
      }
      if (comparisonOperand.isTrue()) {
        // The flag is inverted for true, so $x == true gives NOT_FALSE_NOT_NULL and $x != true
        // gives PROBABLY_FALSE, mirroring the false case.
        return new PhpDfaBasedTypeState[] {getNullabilityForNonStrictOperand(!negatedCheck)};
      }
      return EMPTY_STATES;
    }

    @NotNull
    private static PhpDfaBasedTypeState getNullabilityForNonStrictOperand(boolean negatedCheck) {
      // Here a true flag means the value is known not to be false or null. The false case passes
      // the real negation and the true case passes it inverted.
      return negatedCheck ? NOT_FALSE_NOT_NULL : PhpDfaBaseStateConditionDFAnalyzer.PROBABLY_FALSE;
    }

    // the result of a loose comparison with a numeric string depends on whether PHP 8 semantics apply
    private static PhpDfaBasedTypeState[] getNullabilityForNumericOperand(@NotNull PhpLanguageLevel languageLevel, boolean weaklyConvertibleToNull) {
      // When the inequality below holds, the result carries NULL for an empty-string operand and
      // NOT_NULL otherwise.
      PhpDfaBasedTypeState ambiguousNumericOperandNullability = weaklyConvertibleToNull
                                                                ? PhpNullabilityByPrimitiveTypeCheck.NULL
                                                                : PhpNullabilityByPrimitiveTypeCheck.NOT_NULL;
      // Example: empty string before PHP 8 gives true != false, so [NULL]; empty string from PHP 8
      // gives true != true, so no states.
      return weaklyConvertibleToNull != languageLevel.isAtLeast(PhpLanguageLevel.PHP800)
             ? new PhpDfaBasedTypeState[]{ambiguousNumericOperandNullability} : EMPTY_STATES;
    }

    /**
     * Tries the range delegate first. With equal negation, equivalent side-effect-free operands
     * cover, and before PHP 8 the zero and empty-string cases below also cover. Matching type
     * collections then return false instead of falling back, and strict states are handled through
     * their embedded loose comparison.
     */
    @Override
    public boolean coveredBy(Project project, @NotNull PhpDfaBasedTypeState state, boolean global,
                             MultiMap<PhpDfaBasedTypeState, PhpDfaBasedTypeState> skippedStates) {
      PhpDfaDelegateBasedTypeState delegate = myComparisonOperand.createRangeDelegate(this, state, global);
      if (delegate != null && delegate.coveredBy(project, state, global)) return true;

      if (state instanceof PhpPrimitiveTypeCheckByComparison) {
        if (((PhpPrimitiveTypeCheckByComparison)state).myNegatedCheck == myNegatedCheck) {
          if (((PhpPrimitiveTypeCheckByComparison)state).myComparisonOperand
                .areOperandsEquivalent(myComparisonOperand) && !myComparisonOperand.canContainSideEffect(global)) {
            return true;
          }
          // Before PHP 8, 0 == '' holds, so a value known to equal '' is covered by the fact that
          // it equals 0.
          if (!myNegatedCheck && myComparisonOperand.isEmptyString() && ((PhpPrimitiveTypeCheckByComparison)state).myComparisonOperand.isZero() &&
              !PhpLanguageLevel.current(project).isAtLeast(PhpLanguageLevel.PHP800)) {
            return true;
          }
          // The negated mirror: before PHP 8, $x != '' is covered by $x != 0.
          if (myNegatedCheck && myComparisonOperand.isZero() && ((PhpPrimitiveTypeCheckByComparison)state).myComparisonOperand.isEmptyString() &&
              !PhpLanguageLevel.current(project).isAtLeast(PhpLanguageLevel.PHP800)) {
            return true;
          }
        }
        // Reached after the equal-negation tests fail. Same types with a different operand or
        // negation are treated as not covering, skipping the composite fallback.
        if (isSameType(((PhpPrimitiveTypeCheckByComparison) state).myPrimitiveTypeCheckerTypeFromName)) {
          return false;
        }
      }
      if (state instanceof PhpPrimitiveTypeCheckByStrictComparison) {
        if (myNegatedCheck && ((PhpPrimitiveTypeCheckByStrictComparison)state).myNegatedCheck) {
          // Both negated: the answer depends only on the loose comparison embedded in the strict
          // state.
          return coveredBy(project, ((PhpPrimitiveTypeCheckByStrictComparison)state).getPrimitiveTypeCheckByComparison(), global);
        }
        if (isSameType(((PhpPrimitiveTypeCheckByStrictComparison) state).getPrimitiveTypeCheckByComparison().myPrimitiveTypeCheckerTypeFromName)) {
          return false;
        }
      }
      return super.coveredBy(project, state, global, skippedStates);
    }

    private boolean isSameType(Collection<String> name) {
      // Relies on the collection's own equals, so for lists the order of type names matters.
      return myPrimitiveTypeCheckerTypeFromName.equals(name);
    }

    @Override
    @Nullable
    public Integer getValue() {
      return myComparisonOperand.getIntValue();
    }

    @Override
    public boolean isNegated() {
      return myNegatedCheck;
    }

    public static boolean unescapedStringContentsEquals(StringLiteralExpression f, StringLiteralExpression s) {
      // Swaps the arguments so the first literal's raw text is matched against the second literal.
      return unescapedStringContentsEquals(s, f.getText(), f.isSingleQuote());
    }

    public static boolean unescapedStringContentsEquals(StringLiteralExpression s, String fText, boolean firstSingleQuote) {
      String sText = s.getText();
      // With the same quote style the raw texts must be identical. Otherwise the first text is
      // rewritten to the other quote style before comparing.
      return firstSingleQuote == s.isSingleQuote() ? sText.equals(fText)
                                                   : sText.equals(PhpStringUtil.createTextWithChangedQuotes(fText, firstSingleQuote));
    }

    public static boolean isStringWithoutInterpolations(@NotNull PsiElement operand) {
      // For example 'abc' passes, while "a$b" fails because of its Variable child; non-literals
      // always fail.
      return operand instanceof StringLiteralExpression &&
             PhpPsiUtil.getChildByCondition(operand, Variable.class::isInstance) == null;
    }

    /**
     * Tries the range delegate first. A negated comparison with 0 or '' excludes a strict-variable
     * NULL or ALWAYS_FALSE state. Other loose comparisons exclude by operand rules, for example $x
     * == 1 excludes $x == 2, and $x != 1 excludes $x == 1. A strict state is checked through its
     * embedded comparison.
     */
    @Override
    public boolean excludedBy(Project project, @NotNull PhpDfaBasedTypeState state, boolean global,
                              MultiMap<PhpDfaBasedTypeState, PhpDfaBasedTypeState> skippedStates) {
      PhpDfaDelegateBasedTypeState delegate = myComparisonOperand.createRangeDelegate(this, state, global);
      if (delegate != null && delegate.excludedBy(project, state, global)) return true;

      if (myNegatedCheck && operandIsWeaklyNull() && state instanceof PhpStrictVariableDfaState &&
          (((PhpStrictVariableDfaState)state).getDelegate() == NULL ||
           ((PhpStrictVariableDfaState)state).getDelegate() == ALWAYS_FALSE)) {
        return true;
      }
      if (state instanceof PhpPrimitiveTypeCheckByComparison) {
        PhpPrimitiveTypeCheckOperandDescriptor operand = ((PhpPrimitiveTypeCheckByComparison)state).myComparisonOperand;
        if (myComparisonOperand.isEmptyString() && operand.isZero()) {
          // Only the pair "== ''" against "!= 0" counts as exclusion here, and this branch always
          // returns, skipping the rules below.
          return !myNegatedCheck && ((PhpPrimitiveTypeCheckByComparison)state).myNegatedCheck;
        }
        if (!myNegatedCheck && !((PhpPrimitiveTypeCheckByComparison)state).myNegatedCheck &&
            operand.isStringLiteralExpression() == myComparisonOperand.isStringLiteralExpression() &&
            excludedBy(operand, myComparisonOperand, global)) {
          return true;
        }
        if (myNegatedCheck && !((PhpPrimitiveTypeCheckByComparison)state).myNegatedCheck &&
            new PhpPrimitiveTypeCheckByComparison(myPrimitiveTypeCheckerTypeFromName, myComparisonOperand, false, myIsScalar).coveredBy(project, state, global)) {
          return true;
        }
        if (isSameType(((PhpPrimitiveTypeCheckByComparison)state).myPrimitiveTypeCheckerTypeFromName)) {
          return false;
        }
      }
      if (state instanceof PhpPrimitiveTypeCheckByStrictComparison) {
        if (myNegatedCheck && !((PhpPrimitiveTypeCheckByStrictComparison)state).myNegatedCheck) {
          // Same complement idea for a positive strict comparison: excluded when the positive form
          // of this loose check is covered by its inner loose comparison.
          return new PhpPrimitiveTypeCheckByComparison(myPrimitiveTypeCheckerTypeFromName, myComparisonOperand, false, myIsScalar)
            .coveredBy(project, ((PhpPrimitiveTypeCheckByStrictComparison)state).getPrimitiveTypeCheckByComparison(), global);
        }
        PhpPrimitiveTypeCheckByComparison primitiveTypeCheck =
          ((PhpPrimitiveTypeCheckByStrictComparison)state).getPrimitiveTypeCheckByComparison();
        if (isSameType(primitiveTypeCheck.myPrimitiveTypeCheckerTypeFromName)) return false;
      }
      return super.excludedBy(project, state, global, skippedStates);
    }

    /**
     * Two positive comparisons with operands f and s cannot both hold when both are plain,
     * statically known and not equivalent. Example: 1 and 2 give true, while 1 and 1 give false. A
     * null f or any static constant reference gives false because its value is not fixed here.
     */
    public static boolean excludedBy(@Nullable PhpPrimitiveTypeCheckOperandDescriptor f,
                                     @NotNull PhpPrimitiveTypeCheckOperandDescriptor s,
                                     boolean global) {
      if (f == null) return false;
      if (f.isStaticConstantReference(global) || s.isStaticConstantReference(global)) return false;
      return s.nonStringOrSimpleString() && f.nonStringOrSimpleString() && !s.areOperandsEquivalent(f)
             && f.isAllowedAsStaticValue() && s.isAllowedAsStaticValue();
    }
  }

  /**
   * State after a strict comparison (=== or !==). A positive comparison narrows through a not-null
   * checker state for each type name. The operand, when present, adds an embedded loose comparison
   * plus literal-specific implications.
   */
  public static class PhpPrimitiveTypeCheckByStrictComparison extends PhpDfaDelegateBasedTypeState implements PhpIntCapableComparisonState, PhpStateWithArgumentInfo {
    @Nullable
    private final PhpPrimitiveTypeCheckOperandDescriptor myComparisonOperand;
    private final boolean myNegatedCheck;
    private final boolean myIsScalar;

    @Override
    public int getCustomHashCode() {
      return Objects.hash(super.getCustomHashCode(), myComparisonOperand, myNegatedCheck, myIsScalar);
    }

    public PhpPrimitiveTypeCheckByStrictComparison(@NotNull Collection<String> primitiveTypeCheckerName,
                                                   @Nullable PhpPrimitiveTypeCheckOperandDescriptor comparisonOperand,
                                                   boolean negatedCheck,
                                                   boolean isScalar) {
      // Every instance shares one name, so identity depends on the hash fields and delegates. The
      // type names are kept only inside the embedded loose comparison, which exists only when an
      // operand is given.
      super("Primitive type check by strict comparison", getDelegates(primitiveTypeCheckerName, comparisonOperand, negatedCheck, isScalar));
      myComparisonOperand = comparisonOperand;
      myNegatedCheck = negatedCheck;
      myIsScalar = isScalar;
    }

    @Override
    public Collection<PhpStateArgumentInfo> getInfo(boolean global) {
      return myComparisonOperand != null ? myComparisonOperand.unwrapInfos(global) : Collections.emptyList();
    }

    /**
     * Negated comparisons start with no checker states. Without an operand only the checker states
     * remain. Otherwise the loose comparison is appended, and for positive non-array operands,
     * false adds ALWAYS_FALSE and the empty check, and true adds STRICT_ALWAYS_TRUE and not-empty.
     * Null-like operands add PROBABLY_FALSE, the empty check and ISSET, and other scalars add
     * NOT_FALSE_NOT_NULL and not-empty.
     */
    private static PhpDfaBasedTypeState[] getDelegates(@NotNull Collection<String> primitiveTypeCheckerName,
                                                       @Nullable PhpPrimitiveTypeCheckOperandDescriptor comparisonOperand,
                                                       boolean negatedCheck, boolean isScalar) {
      List<PhpDfaBasedTypeState> delegates;
      if (negatedCheck) delegates = new ArrayList<>();
      else {
        delegates = ContainerUtil.map(primitiveTypeCheckerName,
                                      name -> PhpDfaBaseStateConditionDFAnalyzer.createNotNullByPrimitiveTypeCheckerState(name));
      }
      if (comparisonOperand == null) return delegates.toArray(EMPTY_ARRAY);

      delegates = ContainerUtil.append(delegates, new PhpPrimitiveTypeCheckByComparison(primitiveTypeCheckerName, comparisonOperand,
                                                                        negatedCheck, isScalar));
      if (!negatedCheck && !comparisonOperand.isArrayCreationExpression()) {
        if (comparisonOperand.isFalse()) {
          delegates = ContainerUtil.append(delegates, ALWAYS_FALSE, PhpPreviousDfaBaseStateConditionDFAnalyzer.EMPTY_CHECK_STATE);
        }
        else if (comparisonOperand.isTrue()) {
          delegates = ContainerUtil.append(delegates, PhpDfaBaseStateConditionDFAnalyzer.STRICT_ALWAYS_TRUE, PhpCompositeTypeState.NOT_EMPTY_CHECK);
        }
        else if (comparisonOperand.nonStrictNullValue()) {
          delegates = ContainerUtil.append(delegates, PhpDfaBaseStateConditionDFAnalyzer.PROBABLY_FALSE, PhpPreviousDfaBaseStateConditionDFAnalyzer.EMPTY_CHECK_STATE, PhpStrictVariableDfaState.ISSET);
        } else if (isScalar) {
          delegates = ContainerUtil.append(delegates, NOT_FALSE_NOT_NULL, PhpCompositeTypeState.NOT_EMPTY_CHECK);
        }
      }
      return delegates.toArray(EMPTY_ARRAY);
    }

    @Override
    protected PhpType applyType(PhpType type, PhpDfaBasedTypeState[] delegates) {
      // The embedded loose comparison is skipped when narrowing, so only the checker and
      // literal-specific delegates change the type. It is still used in coverage and exclusion.
      PhpDfaBasedTypeState[] delegatesWithoutPrimitiveTypeChecks = StreamEx.of(delegates)
        .filter(Predicate.not(PhpPrimitiveTypeCheckByComparison.class::isInstance))
        .toArray(PhpDfaBasedTypeState.class);
      return super.applyType(type, delegatesWithoutPrimitiveTypeChecks);
    }

    /**
     * Range delegate first. For two strict states, equal negation, equal types and a covered inner
     * loose check mean covered. A positive state is also covered by a negated one with other types
     * or a statically distinct operand, so $x === 1 is covered by $x !== 2. Exhaustive states
     * cover through any part, and a negated state stops here.
     */
    @Override
    public boolean coveredBy(Project project, @NotNull PhpDfaBasedTypeState state, boolean global,
                             MultiMap<PhpDfaBasedTypeState, PhpDfaBasedTypeState> skippedStates) {
      PhpDfaDelegateBasedTypeState delegate = myComparisonOperand != null ? myComparisonOperand.createRangeDelegate(this, state, global) : null;
      if (delegate != null && delegate.coveredBy(project, state, global)) return true;
      PhpPrimitiveTypeCheckByComparison prev = getPrimitiveTypeCheckByComparison();
      if (state instanceof PhpPrimitiveTypeCheckByStrictComparison) {
        PhpPrimitiveTypeCheckByComparison following =
          ((PhpPrimitiveTypeCheckByStrictComparison)state).getPrimitiveTypeCheckByComparison();
        if (prev != null && following != null) {
          if (((PhpPrimitiveTypeCheckByStrictComparison)state).myNegatedCheck == myNegatedCheck && prev.isSameType(following.myPrimitiveTypeCheckerTypeFromName) &&
              prev.coveredBy(project, following, global)) {
            return true;
          }
          if (!myNegatedCheck && ((PhpPrimitiveTypeCheckByStrictComparison)state).myNegatedCheck &&
              (!prev.isSameType(following.myPrimitiveTypeCheckerTypeFromName) ||
               PhpPrimitiveTypeCheckByComparison.excludedBy(myComparisonOperand, following.myComparisonOperand, global))) {
            return true;
          }
        }
      }
      // Recurses into each part of an exhaustive state, and one covering part is enough.
      if (state instanceof PhpExhaustiveDelegateState &&
          ((PhpDfaDelegateBasedTypeState)state).delegates().anyMatch(followingState ->
                                                                 coveredBy(project, followingState, global))) {
        return true;
      }
      if (myNegatedCheck) return false;
      if (state instanceof PhpPrimitiveTypeCheckByComparison) {
        // A loose comparison is judged against this state's embedded loose check, giving false
        // when there is no operand.
        return prev != null && prev.coveredBy(project, state, global);
      }
      return super.coveredBy(project, state, global, skippedStates);
    }

    /**
     * Range delegate first. Against another strict state, opposite negation with equal types and
     * coverage of a loose check built from the other's types and this operand excludes, as in $x
     * === 1 versus $x !== 1. Two positive checks with statically distinct operands also exclude,
     * and no fallback follows. Exhaustive states exclude through any part, and negated states are
     * never excluded by the composite rule.
     */
    @Override
    public boolean excludedBy(Project project, @NotNull PhpDfaBasedTypeState state, boolean global,
                              MultiMap<PhpDfaBasedTypeState, PhpDfaBasedTypeState> skippedStates) {
      PhpDfaDelegateBasedTypeState delegate = myComparisonOperand != null ? myComparisonOperand.createRangeDelegate(this, state, global) : null;
      if (delegate != null && delegate.excludedBy(project, state, global)) return true;
      if (state instanceof PhpPrimitiveTypeCheckByStrictComparison) {
        PhpPrimitiveTypeCheckByComparison comparison =
          ((PhpPrimitiveTypeCheckByStrictComparison)state).getPrimitiveTypeCheckByComparison();
        PhpPrimitiveTypeCheckOperandDescriptor operand = comparison.myComparisonOperand;
        PhpPrimitiveTypeCheckByComparison myComparison = getPrimitiveTypeCheckByComparison();
        PhpPrimitiveTypeCheckOperandDescriptor myOperand = myComparison.myComparisonOperand;
        // Mixes the other state's types and negation with this state's operand, so coverage tests
        // only whether the operands agree.
        PhpPrimitiveTypeCheckByComparison followingComparison = new PhpPrimitiveTypeCheckByComparison(
          comparison.myPrimitiveTypeCheckerTypeFromName, myOperand, comparison.myNegatedCheck, myIsScalar);
        if (myNegatedCheck != ((PhpPrimitiveTypeCheckByStrictComparison)state).myNegatedCheck &&
          followingComparison.isSameType(myComparison.myPrimitiveTypeCheckerTypeFromName) &&
          followingComparison.coveredBy(project, comparison, global)) {
          return true;
        }
        if (!myNegatedCheck && !((PhpPrimitiveTypeCheckByStrictComparison)state).myNegatedCheck &&
          PhpPrimitiveTypeCheckByComparison.excludedBy(operand, myOperand, global)) {
          return true;
        }
        return false;
      }
      if (state instanceof PhpExhaustiveDelegateState &&
          ((PhpDfaDelegateBasedTypeState)state).delegates().anyMatch(followingState ->
                                                                 excludedBy(project, followingState, global))) {
        return true;
      }
      return !myNegatedCheck && super.excludedBy(project, state, global, skippedStates);
    }

    /**
     * Picks the embedded loose comparison from the delegates; null when the state was built
     * without an operand.
     */
    public PhpDfaDelegateBasedTypeState.PhpPrimitiveTypeCheckByComparison getPrimitiveTypeCheckByComparison() {
      return StreamEx.of(myDelegates).select(PhpPrimitiveTypeCheckByComparison.class).findAny().orElse(null);
    }

    @Override
    @Nullable
    public Integer getValue() {
      // The int value of the operand, or null without an operand; createRangeDelegate uses it to
      // decide whether a range applies.
      return myComparisonOperand != null ? myComparisonOperand.getIntValue() : null;
    }

    @Override
    public boolean isNegated() {
      return myNegatedCheck;
    }
  }
}
