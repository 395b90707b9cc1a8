/*
 * Works out what is known about one PHP variable's type or value at an earlier point in the
 * control flow, for constant-condition checks. Facts come from parameter declarations, `global`
 * imports, assignments, catch clauses, foreach over array literals or `range()`, and method calls
 * on the variable. Each fact is turned into a DFA type state and recorded with registerState. The
 * instruction hooks return false once a state is recorded or the variable is found to be
 * overwritten or captured. A per-scope map of capture instruction numbers, cached until the next
 * PSI change, makes earlier captures reset the state to unknown.
 */
package com.jetbrains.php.lang.inspections.controlFlow.constantCondition.variable;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpArrayAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpCallInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpEntryPointInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.codeInsight.dataFlow.type.PhpTypeConditionDFAnalyzer;
import com.jetbrains.php.codeInsight.typeInference.PhpAmbiguousCompositeTypeState;
import com.jetbrains.php.codeInsight.typeInference.PhpCompositeTypeState;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaBaseStateConditionDFAnalyzer;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaBasedAnalyzerProcessor;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaBasedTypeState;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaDelegateBasedTypeState;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.controlFlow.PhpConditionAlreadyCheckedInspection;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.PhpPreviousDfaAnalyzerProcessor;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.PhpPreviousDfaBaseStateConditionDFAnalyzer;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.PhpStateArgumentInfo;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.ArrayHashElement;
import com.jetbrains.php.lang.psi.elements.Catch;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.ForeachStatement;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Global;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.ArrayCreationExpressionImpl;
import com.jetbrains.php.lang.psi.elements.impl.MultiassignmentExpressionImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpPreviousVariableDfaAnalyzerProcessor extends PhpPreviousDfaAnalyzerProcessor {
  /**
   * Public alias of the shared empty state array, used as the toArray template when collecting
   * states.
   */
  public static final PhpDfaBasedTypeState[] EMPTY_ARRAY = PhpDfaBasedTypeState.EMPTY_ARRAY;
  /**
   * Same empty array, used as the toArray template when several primitive type checkers are joined
   * into one PhpCompositeTypeState.
   */
  private static final PhpDfaBasedTypeState[] NOT_NULL_EMPTY_ARRAY = PhpDfaBasedTypeState.EMPTY_ARRAY;
  /**
   * When true, a method call on the tracked variable records a not-null, not-false state.
   * Processors created internally for that lookup pass false.
   */
  private final boolean mySeekNotNullByMethodCallState;
  /**
   * Scope whose control flow is scanned for capturing writes; when null, the captured-variable
   * check is always false.
   */
  private final @Nullable PhpScopeHolder myScopeHolder;

  public PhpPreviousVariableDfaAnalyzerProcessor(@NotNull Project project,
                                                 String variableName,
                                                 boolean stopOnNegations,
                                                 TextRange outerTextRange,
                                                 PhpDfaBasedAnalyzerProcessor.PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState> currentState,
                                                 boolean seekNotNullByMethodCallState,
                                                 boolean global,
                                                 @Nullable PhpScopeHolder scope) {
    super(project, variableName, variableName, stopOnNegations, outerTextRange, null, currentState, global);
    myScopeHolder = scope;
    // Indirect dependencies are only added for a non-empty name; they are unioned into the
    // inherited checker set rather than replacing it.
    if (StringUtil.isNotEmpty(variableName)) {
      PhpStateArgumentInfo.PhpVariableStateArgumentInfo info = new PhpStateArgumentInfo.PhpVariableStateArgumentInfo(variableName);
      myStateDependenciesCheckers = ContainerUtil.union(myStateDependenciesCheckers, info.getIndirectDependencies(global, scope));
    }
    mySeekNotNullByMethodCallState = seekNotNullByMethodCallState;
  }

  @Override
  public boolean sameElement(@Nullable PsiElement element) {
    // Only Variable PSI elements match, compared by name; array accesses or fields with the same
    // text do not.
    return element instanceof Variable && sameVariableName(((Variable)element).getName());
  }

  @Override
  protected PhpPreviousVariableDfaAnalyzerProcessor createProcessor(TextRange outerRange) {
    // Nested processors made by the base class keep method-call not-null detection switched on.
    return createProcessor(outerRange, true);
  }

  @NotNull
  private PhpPreviousVariableDfaAnalyzerProcessor createProcessor(TextRange outerRange, boolean seekNotNullByMethodCallState) {
    // Copies every setting except the outer range and the method-call flag. Passing false here
    // stops a method-call lookup from recursing into another one.
    return new PhpPreviousVariableDfaAnalyzerProcessor(myProject, (String)myVariableName, myStopOnNegations, outerRange, myCurrentState,
                                                       seekNotNullByMethodCallState, myGlobal, myScopeHolder);
  }

  @Override
  public boolean processEntryPointInstruction(PhpEntryPointInstruction instruction) {
    // An injected state takes priority over anything derived from the declaration.
    if (myInjectedState != null) {
      return super.processEntryPointInstruction(instruction);
    }

    PsiElement scopeHolder = instruction.getAnchor();
    if (scopeHolder instanceof Function) {
      // For a function entry, the tracked name is looked up among the parameters. A matching
      // parameter with a usable type state ends processing at the entry point, with the state
      // attached to the parameter's text range.
      Parameter parameter = PhpConditionAlreadyCheckedInspection.findParameterByName((Function)scopeHolder, myVariableName);
      if (parameter != null) {
        PhpDfaBasedTypeState state = getParameterTypeState(parameter);
        if (state != null) {
          registerState(instruction, parameter.getTextRange(),
                        new PhpDfaBasedAnalyzerProcessor.PhpVariableDfaStateWithInstruction<>(myVariableName, state, instruction));
          return false;
        }
        return super.processEntryPointInstruction(instruction);
      }
    }
    else if (scopeHolder instanceof PhpFile) {
      // At file level, every indexed variable with this name is tried in turn. The first one whose
      // global type yields an int-bound range state wins and stops the walk.
      for (Variable variable : PhpIndex.getInstance(scopeHolder.getProject()).getVariablesByName(String.valueOf(myVariableName))) {
        if (tryRegisterVariableState(instruction, variable.getGlobalType(), myOuterTextRange)) {
          return false;
        }
      }
    }

    return super.processEntryPointInstruction(instruction);
  }

  private static @Nullable PhpDfaBasedTypeState getParameterTypeState(Parameter parameter) {
    // Merges two sources: an int-range state from the PHPDoc type and a state from the declared
    // type. If both exist they are wrapped in one delegate state. If neither exists, the result is
    // null.
    PhpDfaBasedTypeState intRangeState = PhpDfaBaseStateConditionDFAnalyzer.getIntBoundRangesState(parameter.getDocType());
    PhpDfaBasedTypeState stateFromDeclaredType = getStateFromDeclaredType(parameter);
    if (stateFromDeclaredType == null) return intRangeState;
    if (intRangeState != null) {
      return new PhpDfaDelegateBasedTypeState("Doc and declared types", stateFromDeclaredType, intRangeState);
    }
    return stateFromDeclaredType;
  }

  private static @Nullable PhpDfaBasedTypeState getStateFromDeclaredType(Parameter parameter) {
    PhpType declaredType = parameter.getDeclaredType().global(parameter.getProject());
    // An ambiguous declared type gives no state at all.
    if (!declaredType.isAmbiguous()) {
      Set<@NlsSafe String> types = declaredType.getTypes();
      // Default-value states are added to the declared types. A non-null default value makes the
      // whole result null, because defaultValueStates then yields a null element.
      return creteCompositeState(types, defaultValueStates(parameter));
    }
    return null;
  }

  public static @Nullable PhpDfaBasedTypeState creteCompositeState(Set<@NlsSafe String> types,
                                                                   Stream<PhpDfaBasedTypeState> additionalStates) {
    // Each type name becomes a state, extra states are appended, and duplicates are removed. A
    // single null state, from an unsupported type or default, turns the whole result into null.
    PhpDfaBasedTypeState[] states = StreamEx.of(types).map(PhpPreviousVariableDfaAnalyzerProcessor::createStateFromType)
      .append(additionalStates).distinct().toArray(EMPTY_ARRAY);
    if (states.length > 0 && ArrayUtil.indexOf(states, null) < 0) {
      // One state is returned as is. Several states become an ambiguous composite, meaning the
      // value matches any one of them. Example: a set of a null type and a class type gives NULL
      // plus an instanceof state, so two alternatives.
      return states.length == 1 ? states[0] : new PhpAmbiguousCompositeTypeState(states);
    }
    return null;
  }

  private static @NotNull Stream<PhpDfaBasedTypeState> defaultValueStates(Parameter parameter) {
    PsiElement defaultValue = parameter.getDefaultValue();
    // No default means no extra state. A `null` default adds the NULL state. Any other default
    // adds a null element, which creteCompositeState treats as "cannot describe".
    if (defaultValue == null) return Stream.empty();
    return Stream.of(PhpLangUtil.isNull(defaultValue) ? createStateFromType("\\null") : null);
  }

  private static PhpDfaBasedTypeState createStateFromType(String type) {
    // Checks run in order: null, then callable, then primitive, array, plural, object or iterable,
    // and otherwise the name is treated as a class for an instanceof check.
    if (PhpType.isNull(type)) return PhpDfaBasedTypeState.NULL;
    else if (PhpType.isCallableType(type)) return PhpDfaDelegateBasedTypeState.PhpNotNullByPrimitiveTypeChecker.IS_CALLABLE_CHECK;
    else if (PhpType.isNotExtendablePrimitiveType(type) || PhpType.isArray(type) || PhpType.isPluralType(type) || PhpType.isObject(type) || "\\iterable".equals(type)) {
      // Each primitive checker name, such as is_object, becomes a not-null-by-checker state.
      // Several of them are joined into a PhpCompositeTypeState, and no checkers at all gives
      // null.
      List<PhpDfaBasedTypeState> states = ContainerUtil.map(getPrimitiveTypeCheckersFromDeclaredType(new PhpType().add(type)),
                                       typeChecker -> PhpDfaBaseStateConditionDFAnalyzer.createNotNullByPrimitiveTypeCheckerState(typeChecker));
      if (!states.isEmpty()) {
        return states.size() == 1 ? states.get(0) : new PhpCompositeTypeState(states.toArray(NOT_NULL_EMPTY_ARRAY));
      }
      return null;
    }
    else return PhpDfaDelegateBasedTypeState.PhpInstanceofTypeState.createInstance(type);
  }

  private static @NotNull Collection<String> getPrimitiveTypeCheckersFromDeclaredType(@NotNull PhpType type) {
    // A HashSet keeps checker names unique, so the object and iterable additions below are not
    // duplicated if the name lookup already returned them.
    Collection<String> typeCheckers = new HashSet<>(PhpTypeConditionDFAnalyzer.getPrimitiveTypeCheckerTypeFromName(type));
    if (PhpType.intersects(type, PhpType.OBJECT)) {
      typeCheckers.add("is_object");
    }
    if (PhpType.intersects(type, PhpType.ITERABLE)) {
      typeCheckers.add("is_iterable");
    }
    return typeCheckers;
  }

  @Override
  public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
    // The base-class handling runs first; if it already stopped, this instruction is not examined
    // further.
    if (!super.processInstruction(instruction)) return false;
    PhpAccessInstruction.Access access = instruction.getAccess();
    // Only accesses to the tracked name matter. A write is explained by the first matching source
    // in order: global import, assigned value, catch variable, foreach key or value. If none
    // matches, it is recorded as unset or unknown.
    if (sameVariableName(instruction.getVariableName())) {
      if (PhpConditionAlreadyCheckedInspection.isModifyingAccess(access, myGlobal)) {
        if (registerStateFromGlobal(instruction)) return false;
        if (registerStateFromAssignedValue(instruction)) return false;
        if (registerStateFromExceptionCatch(instruction)) return false;
        if (registerStateFromForeachKeyValue(instruction)) return false;

        registerUnsetOrUnknownState(instruction, instruction.getVariableName());
        return false;
      }
      else if (myVariableName != null && mayBePreviouslyCapturedVariable(myVariableName, instruction)) {
        setUnknownState(instruction, myVariableName);
        return false;
      }
    }

    return true;
  }

  private boolean registerStateFromGlobal(PhpAccessVariableInstruction instruction) {
    // Only a by-reference write by a Variable placed directly in a `global` statement qualifies.
    // Its global type must also produce an int range state; otherwise the next source is tried.
    if (instruction.getAccess().isWriteRef()) {
      PhpPsiElement anchor = instruction.getAnchor();
      if (anchor instanceof Variable variable && (anchor.getParent() instanceof Global &&
          tryRegisterVariableState(instruction, variable.getGlobalType(), anchor.getTextRange()))) {
        return true;
      }
    }
    return false;
  }

  private boolean tryRegisterVariableState(PhpInstruction instruction, @NotNull PhpType type, TextRange range) {
    // Only an int-bound range state is derived here. Other type information in the PhpType is
    // ignored, and false is returned so callers can try the next source.
    PhpDfaBasedTypeState state = PhpDfaBaseStateConditionDFAnalyzer.getIntBoundRangesState(type);

    if (state != null) {
      super.registerState(instruction, range,
                          new PhpDfaBasedAnalyzerProcessor.PhpVariableDfaStateWithInstruction<>(myVariableName, state, instruction));
      return true;
    }
    return false;
  }


  private boolean registerStateFromForeachKeyValue(PhpAccessVariableInstruction instruction) {
    // Handles `foreach ([...] as $k => $v)`, and for global scope also `foreach (range(a, b) as
    // $v)`. Each registers at the empty range and reports success so the caller stops.
    PsiElement parent = instruction.getAnchor().getParent();
    if (parent instanceof ForeachStatement) {
      PsiElement array = ((ForeachStatement)parent).getArray();
      if (array instanceof ArrayCreationExpression) {
        if (((ForeachStatement)parent).getValue() == instruction.getAnchor()) {
          // The value variable gets an alternative state for each element value of the literal.
          // Values are not converted, so mayBeConverted is false.
          if (registerStateFromIteratedValued(instruction, MultiassignmentExpressionImpl.getVariables(array), false)) return true;
        }
        else if (((ForeachStatement)parent).getKey() == instruction.getAnchor()) {
          // Every element must be a key => value pair. A single element without a key maps to null
          // and the key path is skipped, since its implicit integer key is not modelled.
          List<PhpPsiElement> arrayHashKeys =
            ArrayCreationExpressionImpl.children((ArrayCreationExpression)array).stream()
              .map(e -> e instanceof ArrayHashElement ? ((ArrayHashElement)e).getKey() : null).collect(Collectors.toList());
          // Keys are passed with mayBeConverted true, because PHP turns numeric string keys into
          // integers, for example the key '1' becomes int 1.
          if (!arrayHashKeys.contains(null) && registerStateFromIteratedValued(instruction, arrayHashKeys, true)) return true;
        }
      }
      else if (myGlobal && array instanceof FunctionReference &&
               PhpCodeInsightUtil.isGlobalFunctionCallWithName((FunctionReference)array, "range") &&
               ((ForeachStatement)parent).getValue() == instruction.getAnchor()) {
        ParameterList list = ((FunctionReference)array).getParameterList();
        if (list != null) {
          // Bounds are looked up by PHP parameter name or by position, so both named and
          // positional calls work.
          PsiElement start = list.getParameter("start", 0);
          PsiElement end = list.getParameter("end", 1);

          PhpDfaBasedAnalyzerProcessor.PhpVariableDfaState<PhpDfaBasedTypeState> stateFromRangeCheck =
            createStateFromRangeCheck(instruction, start, end);
          if (stateFromRangeCheck != null) {
            registerState(instruction, TextRange.EMPTY_RANGE, stateFromRangeCheck);
            return true;
          }
        }
      }
    }
    return false;
  }

  private static boolean nonNumericStringLiteral(PhpPsiElement s) {
    // Returns true when a key cannot change type when used as an array key: a string without
    // interpolation and with no digit at all, or a number literal. 'a1' returns false because any
    // digit counts.
    if (s instanceof StringLiteralExpression) {
      return PhpDfaDelegateBasedTypeState.PhpPrimitiveTypeCheckByComparison.isStringWithoutInterpolations(s) &&
             !containsDigit(((StringLiteralExpression)s).getContents());
    }
    return PhpPsiUtil.isOfType(s, PhpElementTypes.NUMBER);
  }

  private static boolean containsDigit(String contents) {
    return contents.chars().anyMatch(Character::isDigit);
  }

  private @Nullable PhpDfaBasedAnalyzerProcessor.PhpVariableDfaState<PhpDfaBasedTypeState> createStateFromRangeCheck(
    @NotNull PhpAccessVariableInstruction instruction, PsiElement start, PsiElement end) {
    // Both bounds must be integer literals, possibly negated; otherwise no range state is built.
    Integer startValue = getIntValue(start);
    Integer endValue = getIntValue(end);

    if (startValue != null && endValue != null) {
      // range() accepts its bounds in either order
      if (startValue >= endValue) {
        PsiElement tmp = start;
        start = end;
        end = tmp;
      }
      // After ordering, the value is constrained to be >= start and <= end. Example: range(5, 1)
      // is swapped to start 1, end 5, giving 1 <= $v <= 5. If only one bound produces a state,
      // that one is returned alone.
      PhpDfaBaseStateConditionDFAnalyzer.PhpVariableDfaState startState =
        createAnalyzer().tryCreateRangeState(true, PhpTokenTypes.opGREATER_OR_EQUAL, instruction.getAnchor(), start);
      PhpDfaBaseStateConditionDFAnalyzer.PhpVariableDfaState endState =
        createAnalyzer().tryCreateRangeState(true, PhpTokenTypes.opLESS_OR_EQUAL, instruction.getAnchor(), end);
      if (startState == null) return endState;
      if (endState == null) return startState;
      PhpDfaBasedTypeState composedState =
        new PhpDfaDelegateBasedTypeState("RANGE CHECK", startState.getState(), endState.getState());
      return new PhpDfaBasedAnalyzerProcessor.PhpVariableDfaStateWithInstruction<>(instruction.getVariableName(), composedState,
                                                                                   instruction);
    }
    return null;
  }

  private static Integer getIntValue(PsiElement element) {
    if (PhpPsiUtil.isOfType(element, PhpElementTypes.NUMBER)) {
      try {
        // Literals that do not fit in an int, or are not plain decimal, throw here and give null.
        return Integer.parseInt(element.getText());
      }
      catch (NumberFormatException ignored) {
      }
    }
    else if (element instanceof UnaryExpression &&
             PhpPsiUtil.isOfType(((UnaryExpression)element).getOperation(), PhpTokenTypes.opMINUS)) {
      // A unary minus is handled recursively, so `-3` gives -3 and `--3` gives 3.
      Integer value = getIntValue(((UnaryExpression)element).getValue());
      if (value != null) {
        return -1 * value;
      }
    }
    return null;
  }

  private boolean registerStateFromIteratedValued(PhpAccessVariableInstruction instruction, List<PhpPsiElement> variables,
                                                  boolean mayBeConverted) {
    PhpDfaBasedTypeState stateFromForeachIteratedValues = getCompositeStateFromVariables(variables, mayBeConverted);
    if (stateFromForeachIteratedValues != null) {
      PhpDfaBasedAnalyzerProcessor.PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState> state =
        new PhpDfaBasedAnalyzerProcessor.PhpVariableDfaStateWithInstruction<>(instruction.getVariableName(),
                                                                              stateFromForeachIteratedValues, instruction);
      registerState(instruction, TextRange.EMPTY_RANGE, state);
      return true;
    }
    return false;
  }

  private @Nullable PhpDfaBasedTypeState getCompositeStateFromVariables(@NotNull List<PhpPsiElement> variables, boolean mayBeConverted) {
    // Elements whose checker state is null are dropped rather than cancelling the result. The
    // third argument is true when conversion is ruled out or the key is non-numeric by
    // nonNumericStringLiteral.
    PhpDfaBasedTypeState[] states = StreamEx.of(variables)
      .map(v -> createAnalyzer(true).getPrimitiveTypeCheckState(v, false, !mayBeConverted || nonNumericStringLiteral(v))).nonNull()
      .toArray(PhpDfaBasedTypeState.EMPTY_ARRAY);
    // One state is returned directly, several become an ambiguous composite, and none gives null,
    // so the caller tries the next source.
    if (states.length == 1) return states[0];
    else if (states.length > 0) return new PhpAmbiguousCompositeTypeState(states);
    else return null;
  }

  private boolean registerStateFromExceptionCatch(PhpAccessVariableInstruction instruction) {
    PsiElement parent = instruction.getAnchor().getParent();
    // A catch variable is an instance of one of the caught types. It is also not an instance of
    // any type caught by earlier catch clauses of the same try, since those clauses would have
    // taken the exception first.
    if (parent instanceof Catch) {
      List<PhpDfaDelegateBasedTypeState.PhpInstanceofTypeState> instanceofStates =
        ContainerUtil.map(((Catch)parent).getExceptionTypes(), exceptionType -> {
          return PhpDfaBaseStateConditionDFAnalyzer.getInstanceofTypeState(exceptionType.getProject(), exceptionType, myGlobal);
        });
      if (!instanceofStates.isEmpty()) {
        PhpDfaBasedTypeState state = instanceofStates.size() == 1 ? instanceofStates.get(0) :
                                     new PhpAmbiguousCompositeTypeState(instanceofStates.toArray(EMPTY_ARRAY));

        PhpPreviousDfaBaseStateConditionDFAnalyzer.PhpNotInstanceofTypeState[] previousStates =
          StreamEx.of(getExceptionsFromPreviousCatches(((Catch)parent)))
            .map(classReference -> PhpDfaBaseStateConditionDFAnalyzer.getInstanceofTypeState(classReference.getProject(), classReference, myGlobal)).nonNull().map(
            PhpPreviousDfaBaseStateConditionDFAnalyzer.PhpNotInstanceofTypeState::new)
            .toArray(PhpPreviousDfaBaseStateConditionDFAnalyzer.PhpNotInstanceofTypeState.class);
        if (previousStates.length > 0) {
          // Example: for `catch (A $e) {} catch (B $e) {}`, the second `$e` gets "instanceof B"
          // combined with "not instanceof A".
          state = new PhpCompositeTypeState(state, new PhpCompositeTypeState(previousStates));
        }
        PhpDfaBasedAnalyzerProcessor.PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState> variableState =
          new PhpDfaBasedAnalyzerProcessor.PhpVariableDfaStateWithInstruction<>(instruction.getVariableName(),
                                                                                state, instruction);
        registerState(instruction, TextRange.EMPTY_RANGE, variableState);
        return true;
      }
    }
    return false;
  }

  private static Collection<ClassReference> getExceptionsFromPreviousCatches(Catch aCatch) {
    Collection<ClassReference> res = new ArrayList<>();

    Catch prevCatch = aCatch;
    // Walks back over sibling Catch elements and stops at the first non-Catch sibling, such as the
    // try block. Types are collected from the nearest catch outward.
    while ((prevCatch = ObjectUtils.tryCast(PhpPsiUtil.getPrevSiblingIgnoreWhitespace(prevCatch, true), Catch.class)) != null) {
      res.addAll(prevCatch.getExceptionTypes());
    }

    return res;
  }

  @Override
  protected @NotNull PhpPreviousDfaBaseStateConditionDFAnalyzer createAnalyzer(boolean stopOnNegations) {
    // Analyzers here are bound to this variable name and scope mode; the final argument is always
    // false.
    return new PhpDfaBasedVariableAnalyzerProcessor.PhpVariableDfaBaseStateConditionDFAnalyzer(myVariableName, myGlobal, stopOnNegations,
                                                                                               false);
  }

  @Override
  protected @Nullable CharSequence computeVariableName(PhpArrayAccessInstruction instruction, PsiElement anchor) {
    // The array access's own variable name is used and the anchor is ignored.
    return instruction.getVariableName();
  }

  @Override
  public boolean processPhpCallInstruction(PhpCallInstruction instruction) {
    // Method-call handling only runs when enabled and the call is not inside a range the base
    // class skips; otherwise the base behaviour applies.
    if (mySeekNotNullByMethodCallState && !isInnerRangeToSkip(instruction)) {
      MethodReference methodCall = ObjectUtils.tryCast(instruction.getFunctionReference(), MethodReference.class);
      Variable variable = methodCall != null ? ObjectUtils.tryCast(methodCall.getClassReference(), Variable.class) : null;
      // Only a direct `$var->method()` on the tracked variable counts. A call under a silence
      // operator in the same statement is ignored, because it may not run to completion.
      if (variable != null && sameElement(variable)) {
        boolean insideSilenceOperator = PhpPsiUtil.getParentByCondition(methodCall,
                                                                        element -> PhpConditionAlreadyCheckedInspection.isSilenceOperator(
                                                                          element), Statement.INSTANCEOF) != null;
        if (!insideSilenceOperator) {
          TextRange range = methodCall.getTextRange();
          PhpDfaBasedAnalyzerProcessor.PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState> stateFromPreviousInstruction =
            getStateFromPreviousInstruction(instruction, createProcessor(range, false));
          if (stateFromPreviousInstruction != null && registerStateFromPreviousInstruction(instruction, range, stateFromPreviousInstruction)) {
            // The last DFA instruction is moved to the instruction of the earlier state, so later
            // steps continue from there.
            myLastDfaInstruction = stateFromPreviousInstruction.getInstruction();
            put(range, composeStates(range, createNotNullByMethodCallState(instruction, variable)));
          }
          else {
            registerState(instruction, range, createNotNullByMethodCallState(instruction, variable));
          }

          return false;
        }
      }
      else {
        // Other calls make the state unknown when an unresolved function receives the variable, or
        // when the variable was captured at or before this instruction.
        if (myVariableName != null && isUnresolvedFunctionWithVariableParameter(myVariableName, instruction)) {
          setUnknownState(instruction, myVariableName);
          return false;
        }
        else if (myVariableName != null && mayBePreviouslyCapturedVariable(myVariableName, instruction)) {
          setUnknownState(instruction, myVariableName);
          return false;
        }
      }
      return super.processPhpCallInstruction(instruction);
    }
    return super.processPhpCallInstruction(instruction);
  }

  private boolean mayBePreviouslyCapturedVariable(@NotNull CharSequence variableName, @NotNull PhpInstruction instruction) {
    // Compares instruction numbers only: any recorded capture numbered at or below the current
    // instruction counts.
    return myScopeHolder != null &&
           ContainerUtil.exists(getVariableNameToReadRefNumMap(myScopeHolder, myGlobal).get(variableName),
                                number -> number <= instruction.num());
  }

  private static @NotNull MultiMap<CharSequence, Integer> getVariableNameToReadRefNumMap(@NotNull PhpScopeHolder scopeHolder,
                                                                                         boolean global) {
    // Cached on the scope holder and dropped on any PSI modification, so the flow is scanned once
    // per change rather than once per query.
    return CachedValuesManager.getCachedValue(scopeHolder, () -> CachedValueProvider.Result
      .create(computeVariableNameToReadRefNumMap(scopeHolder, global), PsiModificationTracker.MODIFICATION_COUNT));
  }

  private static MultiMap<CharSequence, Integer> computeVariableNameToReadRefNumMap(@NotNull PhpScopeHolder scopeHolder, boolean global) {
    MultiMap<CharSequence, Integer> variableNameToReadRefInstructionNum = new MultiMap<>();
    PhpControlFlowUtil
      .processFlow(scopeHolder.getControlFlow(), new PhpInstructionProcessor() {
        @Override
        public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
          // A capture is a modifying access whose nearest enclosing `new` expression or closure
          // `use` list is found before reaching a Statement. Every such access is recorded with
          // its instruction number under the variable name.
          boolean isConstructorCallOrLambdaCapture = PhpPsiUtil.getParentByCondition(instruction.getAnchor(),
                                                                                     element -> element instanceof NewExpression || element instanceof PhpUseList,
                                                                                     Statement.class::isInstance) != null;
          if (isConstructorCallOrLambdaCapture && PhpConditionAlreadyCheckedInspection.isModifyingAccess(instruction.getAccess(), global)) {
            variableNameToReadRefInstructionNum.putValue(instruction.getVariableName(), instruction.num());
          }
          return true;
        }
      });
    return variableNameToReadRefInstructionNum;
  }

  private static @NotNull PhpDfaBasedAnalyzerProcessor.PhpVariableDfaStateWithInstruction<PhpDfaBasedTypeState> createNotNullByMethodCallState(
    PhpCallInstruction instruction, Variable variable) {
    // Calling a method on the variable means that at this call it held an object, so the state is
    // NOT_FALSE_NOT_NULL, keyed by the called variable's own name.
    return new PhpDfaBasedAnalyzerProcessor.PhpVariableDfaStateWithInstruction<>(variable.getName(), PhpDfaDelegateBasedTypeState.NOT_FALSE_NOT_NULL, instruction);
  }
}
