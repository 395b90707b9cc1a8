/*
 * Infers the PHP type of a variable at one control-flow instruction by walking the flow backwards
 * from that instruction and collecting types from the same-named accesses it meets. Writes supply
 * their assigned type and usually end the path. Reads passed to possibly by-reference parameters
 * are recorded for later. Reaching the scope's entry point supplies parameter, closure `use`,
 * superglobal or file-level types. Condition and `case` instructions run a data-flow analyzer
 * whose narrowed types are kept per instruction and merged into getType. The static inferType
 * entry points drive the walk, then combine its result with by-reference aliases, a second
 * type-state pass over the stop points and pass-by-reference call signatures.
 */
package com.jetbrains.php.codeInsight.typeInference;

import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.util.ObjectUtils;
import com.intellij.util.ThreeState;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpArrayAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpCaseConditionInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpConditionInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpEntryPointInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpExitPointInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpAccessVariableInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpBaseCaseConditionInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpConditionInstructionImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpInstructionWithInversedEx;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocParamTag;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpStaticStatement;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.SelfAssignmentExpression;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.FunctionImpl;
import com.jetbrains.php.lang.psi.elements.impl.VariableImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpPassByReferenceParameterTypeProvider;
import com.jetbrains.php.lang.psi.resolve.types.PhpReplaceNullFalseWithArrayTypeProvider;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeInfo;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey;
import com.jetbrains.php.lang.psi.resolve.types.PhpUnaryInfixPostfixTP;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Because it implements PhpInstructionExplicitStopListener, the traversal can report an explicit
 * stop through handleExplicitTraversalTermination. That report later decides whether an untyped
 * parameter also gets mixed.
 */
public class PhpVariableInferredTypeAnalyzerProcessor extends PhpTypeAnalyzerProcessor implements PhpInstructionExplicitStopListener {

  /**
   * Chosen as the array adjuster when the variable is written through a single index, as in `$a[k]
   * = v`.
   */
  private static final Function<PhpType, PhpType> REPLACE_NULL_FALSE_WITH_ARRAY =
    PhpReplaceNullFalseWithArrayTypeProvider::replaceNullFalseWithArray;

  /**
   * Caches, per Variable, the accesses that follow the scope's entry point first. The cache is
   * invalidated together with that variable element.
   */
  private static final Key<CachedValue<Set<PhpAccessVariableInstruction>>> KEY =
    Key.create("PhpVariableInferredTypeAnalyzerProcessor.FIRST_VARIABLE_WRITES");
  private static final Key<CachedValue<Collection<PsiElement>>> UNWRAP_KEY =
    Key.create("PhpVariableInferredTypeAnalyzerProcessor.UNWRAP_KEY");
  /**
   * Set when the entry point yields no definite origin for the variable: file scope, no matching
   * parameter, or an unrecognised scope holder. getTypeFromLastPassByRef then also looks at
   * pass-by-reference call types.
   */
  private boolean myAmbiguous;

  public boolean isAmbiguous() {
    return myAmbiguous;
  }

  /**
   * Becomes true once any write of the variable is found inside a `static` statement.
   */
  private boolean myIsStaticDeclaration = false;
  /**
   * Reads that appear as direct arguments of calls which may take them by reference. Only those
   * that are also first accesses from the entry point contribute a type later.
   */
  private final Collection<PhpAccessVariableInstruction> myPossibleFirstFunctionArgumentAccesses = new HashSet<>();
  /**
   * Reads passed to standard-library by-reference parameters while the variable has no explicit
   * initialisation. The walk stops at each of them, and their call signatures always count in
   * getTypeFromLastPassByRef.
   */
  private final Collection<PhpAccessVariableInstruction> myStdLibLastFunctionArgumentAccesses = new HashSet<>();

  /**
   * Once this becomes true it stays true and skips the check. While false, isExplicitInitIsMissing
   * is evaluated again at each standard-library by-reference call.
   */
  private boolean myExplicitInitIsMissing = false;
  /**
   * Instructions at which this walk ended a path on a write or a self-assignment read. The
   * type-state processors in processDfaBasedTypeState receive them.
   */
  private Collection<PhpInstruction> myInstructionsToStop = new HashSet<>();

  /**
   * Chosen as the array adjuster for writes nested two or more indexes deep, as in `$a[i][j] = v`.
   */
  private static final Function<PhpType, PhpType> ADD_ARRAY = PhpReplaceNullFalseWithArrayTypeProvider::exchangeNullWithArray;

  @NotNull
  private final Variable myVariable;
  @NotNull
  private final CharSequence myVariableName;
  @NotNull
  private final PhpScopeHolder myScopeHolder;

  /**
   * Holds every instruction handed to processInstruction during this walk.
   */
  private final HashSet<PhpInstruction> myVisited;
  /**
   * True when the walk starts at a read-or-read-ref access. This enables the special handling of
   * earlier reads inside self-assignments.
   */
  private final boolean myOriginalReadOrReadRef;
  private final PhpInstruction myOriginalInstruction;
  /**
   * Stays null until a write through an array index on this variable is met. After that it
   * transforms assigned types and the parameter type at the entry point.
   */
  private Function<PhpType, PhpType> myArrayAccessTypeAdjuster;

  /**
   * Narrowed types produced by the data-flow analyzer, one entry per condition or `case`
   * instruction. getTypeAmbiguousDfaStatesAware adds them to the collected type.
   */
  private final Map<PhpInstructionWithInversedEx, PhpType> myComputedDFAStateTypes = new HashMap<>();
  /**
   * Condition instructions where the analyzer gave no type for this variable. A computed state
   * whose inverse branch is listed here is widened with mixed, or dropped once a known parameter
   * type exists.
   */
  private final Collection<PhpInstructionWithInversedEx> myNonComputedDFAStates = new HashSet<>();
  /**
   * Unparenthesized operands of logical conditions that were already analysed as part of an
   * enclosing condition. Inner condition instructions for these operands are skipped, so they are
   * not analysed twice.
   */
  private final Collection<PsiElement> myProcessedInnerConditions = new HashSet<>();
  /**
   * Types gathered from by-reference reads such as closure `use (&$x)`. getType merges them in
   * only when the main type is non-empty.
   */
  private final PhpType myTypeFromExplicitPassByRef = new PhpType();
  private boolean myAssignedByRef = false;
  /**
   * Set through handleExplicitTraversalTermination. addParameterType uses it to widen an untyped
   * parameter with mixed.
   */
  private boolean myTraversalWasTerminated = false;
  /**
   * Set when any read-or-read-ref access of the name is met. While it is set, the array adjuster
   * is not applied at the entry point.
   */
  private boolean myReadOrOreadRefAccessExists = false;

  public PhpVariableInferredTypeAnalyzerProcessor(@NotNull Variable variable,
                                                  @NotNull CharSequence variableName,
                                                  @NotNull PhpScopeHolder scopeHolder,
                                                  PhpInstruction originalInstruction) {
    myVariable = variable;
    myVariableName = variableName;
    myScopeHolder = scopeHolder;
    myVisited = new HashSet<>();
    myOriginalInstruction = originalInstruction;
    // The starting instruction counts as a read only if it is a variable access whose access kind
    // is read-or-read-ref.
    myOriginalReadOrReadRef =
      myOriginalInstruction instanceof PhpAccessVariableInstruction &&
      ((PhpAccessVariableInstruction)myOriginalInstruction).getAccess() instanceof PhpAccessInstruction.ReadOrReadRefAccess;
  }

  @Override
  public boolean processInstruction(PhpInstruction instruction) {
    // The instruction is recorded before dispatch, so the set covers every instruction this
    // processor is given.
    myVisited.add(instruction);
    return super.processInstruction(instruction);
  }

  @Override
  public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
    // Only other occurrences of the same name are examined. The starting variable itself and
    // accesses to other names fall through to the default processing, and the walk continues.
    if (instruction.getAnchor() != myVariable && myVariableName.equals(instruction.getVariableName())) {
      final PhpPsiElement curAnchor = instruction.getAnchor();
      if (curAnchor instanceof Variable) {
        final PhpAccessInstruction.Access access = instruction.getAccess();
        PsiElement parent = curAnchor.getParent();
        if (access instanceof PhpAccessInstruction.ReadOrReadRefAccess) {
          myReadOrOreadRefAccessExists = true;
          // A standard-library by-reference argument of a variable with no explicit initialisation
          // is taken as where the variable gets its value. The path ends here, and the type comes
          // later from the call signature.
          if (isPassByRefStdLibCall(curAnchor)) {
            if (myExplicitInitIsMissing ||
                (myExplicitInitIsMissing = isExplicitInitIsMissing(myVariableName, myScopeHolder, myVariable))) {
              addPotentialPassByRefArgument(instruction, myStdLibLastFunctionArgumentAccesses);
              return false;
            }
          }
          // Any other possibly by-reference argument is only recorded, and the walk goes on past
          // it.
          addPotentialPassByRefArgument(instruction, myPossibleFirstFunctionArgumentAccesses);
        }
        if (access.isWrite() || access.isWriteRef()) {
          if (PhpPsiUtil.getParentOfClass(curAnchor, PhpStaticStatement.class) != null) {
            myIsStaticDeclaration = true;
          }
          // Only a plain `$x = &$y`, where this occurrence is the left side and the right side is
          // a variable, marks the variable as aliased.
          if (!myAssignedByRef && access.isWriteRef() && assignmentByRef(curAnchor)) {
            myAssignedByRef = true;
          }

          // For `$x++` or `$x--` the type comes from the postfix type provider, and the path ends
          // at this write.
          if (parent instanceof UnaryExpression && PhpPsiUtil.isOfType(parent, PhpElementTypes.POSTFIX_EXPRESSION)) {
            setType(PhpUnaryInfixPostfixTP.getType((UnaryExpression)parent));
            super.processAccessVariableInstruction(instruction);
            return false;
          }
          // When the assigned value contains the very variable being inferred, the type is set to
          // mixed. It is not derived from that value, and the walk continues.
          if (((PhpAccessVariableInstructionImpl)instruction).assignedValueContainsVariable(myVariable)) {
            setType(PhpType.MIXED);
            return true;
          }

          PhpType assignedType = getType(instruction);
          // `<<=` and `>>=` always yield int, whatever the right operand is.
          if (isSelfAssignmentVariable(curAnchor, TokenSet.create(PhpTokenTypes.opSHIFT_LEFT_ASGN, PhpTokenTypes.opSHIFT_RIGHT_ASGN))) {
            setType(PhpType.INT);
          }
          else if (isSelfAssignmentVariable(curAnchor, PhpTokenTypes.tsBIT_ASGN_OPS)) {
            addBitwiseAssignedType(assignedType);
          }
          else {
            // This is a plain write or another compound assignment. An assigned type that cannot
            // be resolved falls back to mixed.
            setType(assignedType);
            if (assignedType.isEmpty()) {
              setType(PhpType.MIXED);
            }
          }
          SelfAssignmentExpression expression = ObjectUtils.tryCast(parent, SelfAssignmentExpression.class);
          // Plain assignments, `.=`, bitwise compound assignments and `??=` end the path and are
          // recorded as stop points. Other self-assignment operators let the walk continue to
          // earlier writes.
          if (expression == null ||
              expression.getOperationType() == PhpTokenTypes.opCONCAT_ASGN ||
              PhpTokenTypes.tsBIT_ASGN_OPS.contains(expression.getOperationType()) ||
              isCoalesceSelfAssignmentVariable(curAnchor)) {
            super.processAccessVariableInstruction(instruction);
            myInstructionsToStop.add(instruction);
            return false;
          }
        }
        else if (!(access instanceof PhpAccessInstruction.ReadOrReadRefAccess) &&
                 access.isReadRef() &&
                 !PhpLangUtil.isThisReference(curAnchor)) {
          if (isAssignedByRef(curAnchor)) {
            myAssignedByRef = true;
          }
          else {
            myTypeFromExplicitPassByRef.add(getTypeFromReadRefAccess((Variable)curAnchor));
          }
        }
        else if (parent instanceof SelfAssignmentExpression &&
                 myOriginalReadOrReadRef &&
                 (access instanceof PhpAccessInstruction.ReadOrReadRefAccess || access.isRead()) &&
                 myOriginalInstruction.num() > instruction.num() &&
                 !myVisited.contains(instruction)) {
          super.processAccessVariableInstruction(instruction);
          processAccessInstruction(instruction);
          myInstructionsToStop.add(instruction);
          return false;
        }
      }
    }
    super.processAccessVariableInstruction(instruction);
    return true;
  }

  /**
   * Records the access only when it is a direct call argument with a valid index, and the
   * by-reference check does not answer a definite NO.
   */
  private static void addPotentialPassByRefArgument(PhpAccessVariableInstruction instruction,
                                                    Collection<PhpAccessVariableInstruction> accesses) {
    PhpPsiElement curAnchor = instruction.getAnchor();
    if (getFunctionCallWithAnchorParameter(curAnchor) != null &&
        PhpCodeInsightUtil.mayBePassByRef(curAnchor, false) != ThreeState.NO) {
      accesses.add(instruction);
    }
  }

  @Nullable
  private static FunctionReference getFunctionCallWithAnchorParameter(PhpPsiElement curAnchor) {
    PsiElement parent = curAnchor.getParent();
    if (parent instanceof ParameterList) {
      PsiElement functionCall = parent.getParent();
      if (functionCall instanceof FunctionReference) {
        int parameterIndex = PhpCodeInsightUtil.getParameterIndex(curAnchor);
        if (parameterIndex >= 0) {
          return (FunctionReference)functionCall;
        }
      }
    }
    return null;
  }

  /**
   * Combines the enclosing call with the anchor's argument index, so the standard-library check
   * can look up that exact parameter.
   */
  private static boolean isPassByRefStdLibCall(PhpPsiElement curAnchor) {
    FunctionReference call = getFunctionCallWithAnchorParameter(curAnchor);
    int index = PhpCodeInsightUtil.getParameterIndex(curAnchor);
    return PhpCodeInsightUtil.isPassByRefStdLibCall(call, index);
  }

  /**
   * For example, an assigned string|int intersects string, which gives string. It is not exactly
   * string, which gives int. Its types are not all unresolved, so string is not added again. An
   * assigned type of exactly string gives only string. An assigned type that is entirely
   * unresolved gives int and string.
   */
  private void addBitwiseAssignedType(PhpType assignedType) {
    if (PhpType.intersects(assignedType, PhpType.STRING)) setType(PhpType.STRING);
    if (!PhpType.STRING.equals(assignedType)) {
      setType(PhpType.INT);
      if (ContainerUtil.all(assignedType.getTypes(), PhpType::isUnresolved)) {
        setType(PhpType.STRING);
      }
    }
  }

  @Override
  public void handleExplicitTraversalTermination() {
    myTraversalWasTerminated = true;
  }

  public boolean isStaticDeclaration() {
    return myIsStaticDeclaration;
  }

  private Collection<PhpAccessVariableInstruction> getPossibleFirstFunctionArgumentAccess() {
    return myPossibleFirstFunctionArgumentAccesses;
  }

  public Collection<PhpAccessVariableInstruction> getStdLibLastFunctionArgumentAccesses() {
    return myStdLibLastFunctionArgumentAccesses;
  }

  /**
   * Looks at the nearest enclosing assignment, which must be by reference, have this anchor as its
   * target and a Variable as its value.
   */
  private static boolean assignmentByRef(PhpPsiElement curAnchor) {
    AssignmentExpression assignment = PhpPsiUtil.getParentOfClass(curAnchor, AssignmentExpression.class);
    return assignment != null &&
           PhpWorkaroundUtil.isAssignByReference(assignment) &&
           assignment.getVariable() == curAnchor &&
           assignment.getValue() instanceof Variable;
  }

  /**
   * By-reference reads outside a closure `use` list fall back to mixed.
   */
  private PhpType getTypeFromReadRefAccess(Variable anchor) {
    PhpType typeFromUsedByRef = getTypeFromUsedByRef(anchor);
    if (typeFromUsedByRef != null) return typeFromUsedByRef;
    return PhpType.MIXED;
  }

  /**
   * This is the mirror case of assignmentByRef. The anchor is the value of `=&`, and the target
   * must be a Variable.
   */
  private static boolean isAssignedByRef(PsiElement anchor) {
    AssignmentExpression assignment = PhpPsiUtil.getParentOfClass(anchor, AssignmentExpression.class);
    if (assignment != null &&
        PhpWorkaroundUtil.isAssignByReference(assignment) &&
        assignment.getValue() == anchor) {
      return assignment.getVariable() instanceof Variable;
    }
    return false;
  }

  public boolean isAssignedByRef() {
    return myAssignedByRef;
  }

  /**
   * For a variable in a closure's `use` list, the type is inferred at the closure's exit point
   * with a fresh processor. That gives the value the closure leaves behind. Any other case returns
   * null.
   */
  private PhpType getTypeFromUsedByRef(Variable variable) {
    com.jetbrains.php.lang.psi.elements.Function closure =
      PhpPsiUtil.getParentOfClass(variable, com.jetbrains.php.lang.psi.elements.Function.class);
    if (closure != null && closure.isClosure() && PhpPsiUtil.getUsedVariables(closure).contains(variable)) {
      PhpExitPointInstruction exitPoint = closure.getControlFlow().getExitPoint();
      return inferType(variable,
                       variable.getNameCS(),
                       myScopeHolder,
                       exitPoint,
                       new PhpVariableInferredTypeAnalyzerProcessor(variable,
                                                                    variable.getNameCS(),
                                                                    myScopeHolder,
                                                                    exitPoint));
    }
    return null;
  }

  @Override
  public boolean processEntryPointInstruction(PhpEntryPointInstruction instruction) {
    super.processEntryPointInstruction(instruction);
    if (PhpLangUtil.isThisReference(myVariableName)) {
      return false;
    }
    else if (PhpLangUtil.isSuperGlobal(myVariableName)) {
      // Superglobals are always typed as array.
      setType(PhpType.ARRAY);
      return false;
    }
    else if (myScopeHolder instanceof PhpFile) {
      if (!PhpLangUtil.isThisReference(myVariableName)) {
        // At file level the type is a deferred signature keyed by the variable name, and the
        // result is marked ambiguous.
        setType(new PhpType().add(PhpTypeSignatureKey.VARIABLE.sign(myVariableName)));
      }
      myAmbiguous = true;
      return false;
    }
    else if (myScopeHolder instanceof Method) {
      Method method = (Method)myScopeHolder;
      if (PhpLangUtil.isThisReference(myVariableName) && !method.isStatic()) {
        PhpClass aClass = PhpPsiUtil.getParentOfClass(method, true, PhpClass.class);
        if (aClass != null && PhpLangUtil.isThisReference(myVariableName)) setType(aClass.getType());
        return false;
      }
      else {
        addParameterTypeWithAdjusting(method);
        return false;
      }
    }
    else if (myScopeHolder instanceof com.jetbrains.php.lang.psi.elements.Function) {
      com.jetbrains.php.lang.psi.elements.Function function = (com.jetbrains.php.lang.psi.elements.Function)myScopeHolder;
      if (function.isClosure()) {
        // An arrow function captures outer variables implicitly. So if an access to this variable
        // is found in the enclosing control flow, the full inference there supplies the type.
        if (FunctionImpl.isShortArrowFunction(function)) {
          if (inferTypeFromInstructionFromOuterControlFlow(function)) {
            return false;
          }
        }
        // For other closures, a variable named in the `use` clause takes the type of that
        // declaration.
        Collection<? extends PhpNamedElement> variables = PhpPsiUtil.getUsedVariables(function);
        PhpType type = getTypeFromDeclarations(myVariableName, variables);
        if (type != null) {
          setType(type);
          return false;
        }
      }
      addParameterTypeWithAdjusting(function);
      return false;
    }

    // Any other scope holder leaves the type open and marks the result ambiguous.
    myAmbiguous = true;
    return false;
  }

  /**
   * Adds the matching parameter's type, and marks the result ambiguous when there is none. If an
   * array write was seen and no read-or-read-ref access exists, the adjuster is applied to the
   * collected type. Without a parameter it is applied to null instead, standing for an unset
   * variable.
   */
  public void addParameterTypeWithAdjusting(com.jetbrains.php.lang.psi.elements.Function function) {
    boolean parameterExists = !addParameterType(function);

    if (!parameterExists) {
      myAmbiguous = true;
    }
    if (myArrayAccessTypeAdjuster != null && !myReadOrOreadRefAccessExists) {
      setType(myArrayAccessTypeAdjuster.apply(parameterExists ? getType() : PhpType.NULL));
    }
  }

  /**
   * Returns true only when no parameter has the variable's name. Every path that finds one returns
   * false.
   */
  private boolean addParameterType(com.jetbrains.php.lang.psi.elements.Function function) {
    final Parameter parameter = ContainerUtil.find(function.getParameters(), it -> PhpLangUtil.equalsParameterNames(myVariableName, it.getName()));
    if (parameter == null) {
      return true;
    }
    boolean declaredTypeIsEmpty = isDeclaredTypeEmpty(parameter);
    PhpType parameterType = parameter.getType();
    // A variadic parameter, declared or documented, holds a list, so `int ...$xs` becomes int[].
    if (isVariadic(parameter)) {
      parameterType = parameterType.pluralise();
    }

    // An untyped parameter is widened with mixed in two cases. Either nothing was collected and it
    // has a default value, or types were collected but the traversal was stopped explicitly.
    if (declaredTypeIsEmpty && (getType().isEmpty() && parameter.getDefaultValue() != null ||
                                !getType().isEmpty() && myTraversalWasTerminated)) {
      parameterType = PhpType.or(parameterType, PhpType.MIXED);
    }
    setType(parameterType);

    // A known parameter type makes the ambiguous data-flow states unnecessary, so they are
    // removed.
    if (!parameterType.filterUnknown().isEmpty()) {
      removeAmbiguousDfaTypes();
    }
    return false;
  }

  public static boolean isDeclaredTypeEmpty(@NotNull PhpTypedElement parameter) {
    return parameter.getDeclaredType().isEmpty() && parameter.getDocType().isEmpty();
  }

  private static boolean isVariadic(Parameter parameter) {
    if (parameter.isVariadic()) {
      return true;
    }
    else {
      PhpDocParamTag tag = parameter.getDocTag();
      return tag != null && tag.isVariadic();
    }
  }

  /**
   * Drops computed states whose inverse branch produced no type. Otherwise
   * getTypeAmbiguousDfaStatesAware would widen them with mixed.
   */
  private void removeAmbiguousDfaTypes() {
    myComputedDFAStateTypes.keySet().removeIf(key -> myNonComputedDFAStates.contains(key.getInverseInstruction()));
  }

  /**
   * Looks up the access anchored at this same variable in the enclosing scope's control flow and
   * runs a full state-aware inference there. Returns false when there is no enclosing scope or no
   * such instruction.
   */
  private boolean inferTypeFromInstructionFromOuterControlFlow(@NotNull com.jetbrains.php.lang.psi.elements.Function function) {
    PhpScopeHolder outerScopeHolder = PhpPsiUtil.getScopeHolder(function);
    if (outerScopeHolder != null) {
      @SuppressWarnings("unchecked")
      PhpAccessVariableInstruction instructionInOuterControlFlow =
        outerScopeHolder.getControlFlow().getInstruction(myVariable, PhpAccessVariableInstruction.class);
      if (instructionInOuterControlFlow != null) {
        PhpVariableInferredTypeAnalyzerProcessor processor = new PhpVariableInferredTypeAnalyzerProcessor(
          myVariable, myVariableName, outerScopeHolder, instructionInOuterControlFlow);
        setType(inferTypeDfaBasedTypeStateAware(myVariable, myVariableName, outerScopeHolder, instructionInOuterControlFlow, processor));
        return true;
      }
    }
    return false;
  }

  /**
   * Returns the type of the first declaration whose name matches, or null when none matches.
   */
  @Nullable
  private static PhpType getTypeFromDeclarations(@NotNull CharSequence variableName,
                                                 Collection<? extends PhpNamedElement> variables) {
    for (PhpNamedElement variable : variables) {
      if (variable != null && PhpLangUtil.equalsVariableNames(variableName, variable.getName())) return variable.getType();
    }
    return null;
  }

  @Override
  public boolean processCaseConditionInstruction(PhpCaseConditionInstruction instruction) {
    super.processCaseConditionInstruction(instruction);
    PsiElement argument = instruction.getSwitchArgument();
    if (argument instanceof Variable && PhpLangUtil.equalsVariableNames(((Variable)argument).getName(), myVariableName) ||
        PhpLangUtil.isTrue(argument)) {
      return performDataFlowAnalyze(instruction.getCaseArgument(), instruction.getResult(), (PhpBaseCaseConditionInstructionImpl)instruction);
    }
    return true;
  }

  @Override
  public boolean processConditionInstruction(PhpConditionInstruction instruction) {
    super.processConditionInstruction(instruction);
    PsiElement condition = instruction.getCondition();
    if (condition == null) return true;
    // Skips conditions that are the variable itself or an operand already covered by an enclosing
    // logical condition.
    if (condition != myVariable && !myProcessedInnerConditions.contains(PhpPsiUtil.unparenthesize(condition))) {
      // A `$x ??= ...` occurrence acting as a condition ends the path without data-flow analysis.
      if (condition instanceof Variable &&
          PhpLangUtil.equalsVariableNames(myVariableName, ((Variable)condition).getName()) &&
          isCoalesceSelfAssignmentVariable(condition)) return false;
      // For `$a && ($b || $c)`, this collects `$a`, `$b || $c`, `$b` and `$c`. The whole condition
      // is not included.
      Collection<PsiElement> unwrappedOperands =
        CachedValuesManager.getCachedValue(condition, () -> doUnwrapOperands(condition));
      myProcessedInnerConditions.addAll(unwrappedOperands);
      return performDataFlowAnalyze(condition, instruction.getResult(), (PhpConditionInstructionImpl)instruction);
    }
    return true;
  }

  @NotNull
  private static CachedValueProvider.Result<Collection<PsiElement>> doUnwrapOperands(PsiElement condition) {
    Collection<PsiElement> value = unwrapLogicalOperands(condition);
    value.remove(PhpPsiUtil.unparenthesize(condition));
    return CachedValueProvider.Result.createSingleDependency(value, condition);
  }

  public static boolean isCoalesceSelfAssignmentVariable(@NotNull PsiElement condition) {
    return isSelfAssignmentVariable(condition, PhpTokenTypes.opCOALESCE_ASGN);
  }

  /**
   * Matches only when the element is the target of its parent self-assignment and the operator is
   * in the given set.
   */
  private static boolean isSelfAssignmentVariable(@NotNull PsiElement condition, TokenSet operationType) {
    return condition.getParent() instanceof SelfAssignmentExpression &&
           operationType.contains(((SelfAssignmentExpression)condition.getParent()).getOperationType()) &&
           ((SelfAssignmentExpression)condition.getParent()).getVariable() == condition;
  }



  public static boolean isSelfAssignmentVariable(@NotNull PsiElement condition, IElementType operationType) {
    return isSelfAssignmentVariable(condition, TokenSet.create(operationType));
  }

  /**
   * Recurses through logical operators only, adding each unparenthesized operand before its
   * sub-operands. A non-logical condition yields just itself.
   */
  private static Collection<PsiElement> unwrapLogicalOperands(PsiElement condition) {
    condition = PhpPsiUtil.unparenthesize(condition);
    Collection<PsiElement> res = new HashSet<>();
    if (condition instanceof BinaryExpression && PhpTokenTypes.tsLOGICAL_OPS.contains(((BinaryExpression)condition).getOperationType())) {
      PsiElement left = ((BinaryExpression)condition).getLeftOperand();
      ContainerUtil.addIfNotNull(res, PhpPsiUtil.unparenthesize(left));
      res.addAll(unwrapLogicalOperands(left));
      PsiElement right = ((BinaryExpression)condition).getRightOperand();
      ContainerUtil.addIfNotNull(res, PhpPsiUtil.unparenthesize(right));
      res.addAll(unwrapLogicalOperands(right));
      return res;
    }
    ContainerUtil.addIfNotNull(res, condition);
    return res;
  }

  /**
   * Adds the analyzer's narrowed type for this variable to the state of the instruction. Returns
   * false, ending the path, once the analyzer reports a complete type. If the variable is absent
   * from the result, the instruction is recorded as non-computed and the walk continues.
   */
  private boolean performDataFlowAnalyze(@Nullable PsiElement condition, boolean result, @NotNull PhpInstructionWithInversedEx instruction) {
    PhpVariableTypeDFAnalyzer analyzer = new PhpVariableTypeDFAnalyzer(myVariableName);
    Map<CharSequence, PhpType> typeMap = analyzer.performDFA(condition, result);
    if (typeMap.containsKey(myVariableName)) {
      PhpType type = typeMap.get(myVariableName);
      if (!type.isEmpty()) {
        myComputedDFAStateTypes.computeIfAbsent(instruction, (i) -> new PhpType()).add(type);
      }
      return !analyzer.completeTypeComputed();
    }
    else {
      myNonComputedDFAStates.add(instruction);
    }
    return true;
  }

  @Override
  public boolean processArrayAccessInstruction(PhpArrayAccessInstruction instruction) {
    doProcessArrayAccess(instruction);
    return true;
  }

  /**
   * Only writes whose base variable has this name choose an adjuster. A later array write met
   * further back replaces an earlier choice.
   */
  protected boolean doProcessArrayAccess(PhpArrayAccessInstruction instruction) {
    if (instruction.getAccess().isWrite()) {
      MultiDimensionalArrayAccessInfo info = getMultiDimensionalArrayAccessInfo(instruction);
      if (info != null && myVariableName.equals(info.myBaseVariableName)) {
        myArrayAccessTypeAdjuster = info.myDimension > 1 ? ADD_ARRAY : REPLACE_NULL_FALSE_WITH_ARRAY;
        return false;
      }
    }
    return true;
  }

  @Nullable
  public static MultiDimensionalArrayAccessInfo getMultiDimensionalArrayAccessInfo(PhpArrayAccessInstruction instruction) {
    CharSequence variableName = instruction.getVariableName();
    if (variableName != null) {
      return new MultiDimensionalArrayAccessInfo(variableName, 1);
    }
    return getBaseVariableName(instruction.getAnchor(), 0);

  }

  @Nullable
  public static CharSequence getBaseVariableName(PhpArrayAccessInstruction instruction) {
    MultiDimensionalArrayAccessInfo info = getMultiDimensionalArrayAccessInfo(instruction);
    return info != null ? info.myBaseVariableName : null;
  }

  @Nullable
  private static MultiDimensionalArrayAccessInfo getBaseVariableName(PhpPsiElement element, int dimension) {
    if (element instanceof Variable) {
      return new MultiDimensionalArrayAccessInfo(element.getName(), dimension);
    }
    if (element instanceof ArrayAccessExpression) {
      return getBaseVariableName(((ArrayAccessExpression)element).getValue(), dimension + 1);
    }
    return null;
  }

  @NotNull
  @Override
  public PhpType getType() {
    // Pass-by-reference types are added only to a non-empty result, so they alone never produce a
    // type.
    final PhpType type = getTypeAmbiguousDfaStatesAware();
    if (!type.isEmpty()){
      return PhpType.or(type, myTypeFromExplicitPassByRef);
    }
    return type;
  }

  @NotNull
  private PhpType getTypeAmbiguousDfaStatesAware() {
    // Adds every data-flow state type to a copy of the collected type. A state whose inverse
    // branch was not computed is widened with mixed. When the collected type already has a plural
    // type, array types are filtered out of the states.
    PhpType type = super.getType();
    if (myComputedDFAStateTypes.isEmpty()) {
      return type;
    }
    type = new PhpType().add(type);
    boolean pluralExists = ContainerUtil.exists(type.getTypes(), PhpType::isPluralType);
    myComputedDFAStateTypes.entrySet()
      .stream()
      .map(e -> myNonComputedDFAStates.contains(e.getKey().getInverseInstruction()) ? PhpType.or(PhpType.MIXED, e.getValue()) : e.getValue())
      .map(t -> pluralExists ? t.filterOut(PhpType::isArray) : t).forEach(type::add);
    return type;
  }

  @Override
  protected boolean processAccessInstruction(@NotNull PhpAccessInstruction accessInstruction) {
    setType(getType(accessInstruction));
    return false;
  }

  /**
   * `$this` anchors and anchors without a type yield an empty type. Otherwise the array adjuster,
   * if set, transforms the anchor's type.
   */
  private PhpType getType(@NotNull PhpAccessInstruction accessInstruction) {
    if (!PhpLangUtil.isThisReference(accessInstruction.getAnchor())) {
      final PhpPsiElement curAnchor = accessInstruction.getAnchor();
      if (curAnchor instanceof PhpTypedElement) {
        PhpType type = getType(curAnchor);
        return myArrayAccessTypeAdjuster != null ? myArrayAccessTypeAdjuster.apply(type) : type;
      }
    }
    return PhpType.EMPTY;
  }

  protected PhpType getType(PhpPsiElement curAnchor) {
    return PhpTypeInfo.getType(curAnchor);
  }

  @NotNull
  public static PhpType inferTypeDfaBasedTypeStateAware(@NotNull Variable variable,
                                                        CharSequence variableName,
                                                        PhpScopeHolder scopeHolder,
                                                        PhpInstruction instruction,
                                                        PhpVariableInferredTypeAnalyzerProcessor processor) {
    PhpType type = inferType(variable, variableName, scopeHolder, instruction, processor);

    Collection<PhpInstruction> instructionsToStop = processor.getInstructionsToStop();
    if (PhpLangUtil.isThisReference(variable)) return type;

    PhpType dfaBasedType = processDfaBasedTypeState(variable, variableName, instruction, type, true, instructionsToStop);
    PhpType lastFunctionArgumentAccess = getTypeFromLastPassByRef(processor, type, variableName, scopeHolder, variable);

    return PhpType.or(dfaBasedType, lastFunctionArgumentAccess);
  }

  private Collection<PhpInstruction> getInstructionsToStop() {
    return myInstructionsToStop;
  }

  /**
   * True when the name is not a parameter and no first access from the entry point is a plain
   * write. A read-or-read-ref access does not count as a write.
   */
  private static boolean isExplicitInitIsMissing(CharSequence variableName, PhpScopeHolder scopeHolder,
                                                 Variable variable) {
    Collection<PhpAccessVariableInstruction> firstVariableAccesses = getFirstVariableAccesses(variable);
    return !isParameter(variableName, scopeHolder) && !ContainerUtil.exists(firstVariableAccesses,
                                                                            it -> !
                                                                              (it.getAccess() instanceof PhpAccessInstruction.ReadOrReadRefAccess) &&
                                                                              it.getAccess().isWrite());
  }

  @NotNull
  public static Set<PhpAccessVariableInstruction> getFirstVariableAccesses(Variable variable) {
    Set cachedValue = CachedValuesManager.getCachedValue(variable, KEY, () -> {
      PhpScopeHolder holder = PhpPsiUtil.getScopeHolder(variable);
      Set<PhpAccessVariableInstruction> instructions =
        holder != null ?
        Set.of(PhpControlFlowUtil.getFollowingVariableAccessInstructions(holder.getControlFlow().getEntryPoint(), variable.getName(),
                                                                         true)) : Collections.emptySet();
      return CachedValueProvider.Result.create(instructions, variable);
    });
    return cachedValue;
  }

  /**
   * Only function-like scope holders have parameters, so every other scope answers false.
   */
  private static boolean isParameter(CharSequence variableName, PhpScopeHolder scopeHolder) {
    return scopeHolder instanceof com.jetbrains.php.lang.psi.elements.Function &&
           ContainerUtil.exists(((com.jetbrains.php.lang.psi.elements.Function)scopeHolder).getParameters(),
                                it -> PhpLangUtil
                                  .equalsParameterNames(it.getName(), variableName));
  }

  @NotNull
  private static PhpType getTypeFromLastPassByRef(PhpVariableInferredTypeAnalyzerProcessor processor,
                                                  PhpType type,
                                                  CharSequence variableName,
                                                  PhpScopeHolder scopeHolder,
                                                  @NotNull Variable variable) {
    if (type.isEmpty() || processor.isAmbiguous()) {
      final Collection<PhpAccessVariableInstruction> stdLibFunctionArgumentAccesses = processor.getStdLibLastFunctionArgumentAccesses();

      final PhpType typeFromStdLib = getPassByRefType(stdLibFunctionArgumentAccesses);
      final PhpType typeFromPossibleFirstVariableAccesses = getPassByRefType(processor.getPossibleFirstFunctionArgumentAccess());

      if (!typeFromStdLib.isEmpty() ||
          (!typeFromPossibleFirstVariableAccesses.isEmpty() && isExplicitInitIsMissing(variableName, scopeHolder, variable))) {
        Set<PhpAccessVariableInstruction> firstVariableAccesses = getFirstVariableAccesses(variable);
        List<PhpAccessVariableInstruction> firstVariableAccessesByRef =
          ContainerUtil.filter(processor.getPossibleFirstFunctionArgumentAccess(), firstVariableAccesses::contains);

        return PhpType.or(typeFromStdLib,getPassByRefType(firstVariableAccessesByRef));
      }
    }
    return PhpType.EMPTY;
  }

  @NotNull
  private static PhpType getPassByRefType(Collection<PhpAccessVariableInstruction> instructions) {
    return instructions.stream()
      .flatMap(v -> VariableImpl.getSignaturesFromFunctionCall(ObjectUtils.tryCast(v.getAnchor(), Variable.class)).stream())
      .map(PhpPassByReferenceParameterTypeProvider::sign)
      .reduce(new PhpType(), PhpType::or);
  }

  @NotNull
  public static PhpType inferType(Variable variable,
                                  CharSequence variableName,
                                  PhpScopeHolder scopeHolder,
                                  PhpInstruction originalInstruction, PhpVariableInferredTypeAnalyzerProcessor processor) {
    return inferType(processor, variable, variableName, scopeHolder, originalInstruction);
  }

  @NotNull
  public static PhpType inferType(PhpVariableInferredTypeAnalyzerProcessor processor, Variable variable, CharSequence variableName,
                                  PhpScopeHolder scopeHolder, PhpInstruction originalInstruction) {
    PhpControlFlowUtil.processPredecessors(originalInstruction, false, processor);
    PhpType variableType = processor.getType();

    if (processor.isAssignedByRef()) {
      PhpType assignedByRefTypes = new PhpType();
      Collection<PhpAccessVariableInstruction> instructions = getByRefAssignedVariablesInstructions(variable, originalInstruction);
      if (!instructions.isEmpty()) {
        Ref<Boolean> ambiguousType = new Ref<>(false);
        List<PhpType> typesFromIndirectByRefAssignment = instructions.stream()
          .map(
            variablesInstruction -> inferTypeFromByRefIndirectAssignment(variableName, scopeHolder,
                                                                         originalInstruction,
                                                                         variableType,
                                                                         variablesInstruction,
                                                                         ambiguousType))
          .filter(Objects::nonNull).toList();
        typesFromIndirectByRefAssignment.forEach(assignedByRefTypes::add);

        if (!typesFromIndirectByRefAssignment.isEmpty()) {
          if (ambiguousType.get()) {
            return PhpType.or(variableType, assignedByRefTypes);
          }
          return assignedByRefTypes;
        }
      }
    }
    return variableType;
  }

  private static PhpType inferTypeFromByRefIndirectAssignment(CharSequence variableName,
                                                              PhpScopeHolder scopeHolder,
                                                              PhpInstruction originalInstruction,
                                                              PhpType variableType,
                                                              PhpAccessVariableInstruction writeByRefInstruction,
                                                              Ref<Boolean> ambiguousType) {
    Variable anchorVariable = ObjectUtils.tryCast(writeByRefInstruction.getAnchor(), Variable.class);
    if (anchorVariable == null) return PhpType.EMPTY;
    CharSequence variableNameLinkedByRef = PhpLangUtil.equalsVariableNames(writeByRefInstruction.getVariableName(), variableName) ?
                                           getAssignedVariableName(writeByRefInstruction)
                                                                           : writeByRefInstruction.getVariableName();

    if (variableNameLinkedByRef == null) return PhpType.EMPTY;
    // Walks back only to the by-ref write; reaching the original variable contributes its already inferred type
    PhpVariableInferredTypeAnalyzerProcessor processor = new PhpVariableInferredTypeAnalyzerProcessor(anchorVariable,
                                                                                                      variableNameLinkedByRef,
                                                                                                      scopeHolder, originalInstruction) {
      // Stops at and before the by-ref write. Hitting exactly that write flags the result as
      // ambiguous.
      @Override
      public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
        if (instruction.num() <= writeByRefInstruction.num()) {
          if (instruction.num() == writeByRefInstruction.num()) {
            ambiguousType.set(true);
          }
          return false;
        }

        // Reaching the original name again contributes its already inferred type rather than
        // walking further.
        if (PhpLangUtil.equalsVariableNames(instruction.getVariableName(), variableName)) {
          setType(variableType);
          return false;
        }
        return super.processAccessVariableInstruction(instruction);
      }
    };
    PhpControlFlowUtil.processPredecessors(originalInstruction, false, processor);
    return processor.getType();
  }

  @Nullable
  private static CharSequence getAssignedVariableName(PhpAccessVariableInstruction instruction) {
    Variable assignedVariable =
      ObjectUtils.tryCast(((PhpAccessVariableInstructionImpl)instruction).getAssignedValue(), Variable.class);
    return assignedVariable != null ? assignedVariable.getNameCS() : null;
  }


  /**
   * Collects by-reference writes before the instruction. These are either `$x = &...` on this
   * name, or `$y = &$x` binding another name to it. Any write to this name ends that path, whether
   * collected or not.
   */
  private static Collection<PhpAccessVariableInstruction> getByRefAssignedVariablesInstructions(Variable variable,
                                                                                                PhpInstruction instruction) {

    final String variableName = variable.getName();
    final Collection<PhpAccessVariableInstruction> res = new HashSet<>();
    PhpControlFlowUtil.processPredecessors(instruction, false, new PhpInstructionProcessor() {
      @Override
      public boolean processAccessVariableInstruction(PhpAccessVariableInstruction i) {
        PhpAccessInstruction.Access access = i.getAccess();
        if (access.isWrite() || access.isWriteRef()) {
          if (PhpLangUtil.equalsVariableNames(i.getVariableName(), variableName)) {
            if (assignmentByRef(i.getAnchor())) {
              res.add(i);
            }
            return false;
          }
          if (access.isWriteRef()) {
            Variable assignedValue = ObjectUtils.tryCast(((PhpAccessVariableInstructionImpl)i).getAssignedValue(), Variable.class);
            if (assignedValue != null && PhpLangUtil.equalsVariableNames(assignedValue.getName(), variableName)) {
              res.add(i);
              return false;
            }
          }
        }
        return super.processAccessVariableInstruction(i);
      }
    });

    return res;
  }

  @NotNull
  public static PhpType processDfaBasedTypeState(Variable variable,
                                                 CharSequence variableName,
                                                 PhpInstruction instruction,
                                                 PhpType type,
                                                 boolean processBackEdges, Collection<PhpInstruction> instructionsToStop) {

    PhpDfaBasedTypeStateInferredAnalyzerProcessor dfaStateProcessor =
      new PhpDfaBasedTypeStateInferredAnalyzerProcessor(variableName, variable, false, false,
                                                        instructionsToStop);
    if (processBackEdges) {
      PhpControlFlowUtil.processPredecessors(instruction, false, dfaStateProcessor);
    }
    else {
      PhpControlFlowUtil.processPredecessorsIgnoreInitialBackEdges(instruction, false, dfaStateProcessor);
    }
    PhpType phpType = dfaStateProcessor.apply(type);

    PhpDfaBasedTypeStateInferredAnalyzerProcessor negatedDfaStateProcessor =
      new PhpDfaBasedTypeStateInferredAnalyzerProcessor(variableName, variable, false, true, instructionsToStop);
    if (processBackEdges) {
      PhpControlFlowUtil.processPredecessors(instruction, false, negatedDfaStateProcessor);
    }
    else {
      PhpControlFlowUtil.processPredecessorsIgnoreInitialBackEdges(instruction, false, negatedDfaStateProcessor);
    }

    return negatedDfaStateProcessor.apply(phpType);
  }

  /**
   * Holds the base variable name of an indexed write and how many indexes deep the write is.
   */
  static class MultiDimensionalArrayAccessInfo {
    private final int myDimension;
    private final CharSequence myBaseVariableName;

    MultiDimensionalArrayAccessInfo(CharSequence name, int dimension) {
      myDimension = dimension;
      myBaseVariableName = name;
    }
  }
}
