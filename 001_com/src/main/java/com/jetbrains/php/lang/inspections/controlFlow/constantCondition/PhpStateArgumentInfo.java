/*
 * Maps a PHP expression to a small value object that names it for data-flow analysis and says
 * which control-flow instructions may change the state recorded for it. tryCreateInfo recognises
 * variables, field accesses, array elements, constants, side-effect-free calls and type casts, and
 * returns null for anything else. Field, array, method and cast infos wrap the info of their inner
 * expression, so names and dependency checkers are built recursively from a root variable.
 * getStateDependenciesCheckers merges a type's own checkers with indirect ones. Each type defines
 * equals and hashCode from its fields, so infos built from the same parts compare equal.
 */
package com.jetbrains.php.lang.inspections.controlFlow.constantCondition;

import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpCallInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.controlFlow.PhpSideEffectDetector;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.PhpRangeCheckDfaBasedTypeState.PhpVariableRangeCheckDfaBasedTypeState;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.field.PhpPreviousFieldDfaAnalyzerProcessor;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.ArrayIndex;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Global;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.VariableImpl;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import one.util.streamex.EntryStream;
import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.Unmodifiable;

import static com.jetbrains.php.lang.PhpLangUtil.equalsVariableNames;
import static com.jetbrains.php.lang.PhpLangUtil.isSuperGlobal;
import static com.jetbrains.php.lang.inspections.controlFlow.PhpSideEffectDetector.canContainSideEffect;
import static com.jetbrains.php.lang.inspections.controlFlow.constantCondition.PhpRangeCheckDfaBasedTypeState.PhpVariableRangeCheckDfaBasedTypeState.createArrayNameDependency;
import static com.jetbrains.php.lang.inspections.controlFlow.constantCondition.array.PhpDfaBasedArrayAnalyzerProcessor.getValueInfoText;
import static com.jetbrains.php.lang.psi.PhpPsiUtil.isOfType;
import static com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey.METHOD;

/**
 * Contract shared by every info kind; instances come from tryCreateInfo and are queried for a
 * name, a base and the checkers that decide whether an instruction invalidates the tracked state.
 */
public interface PhpStateArgumentInfo {
  /**
   * Key for the tracked expression, composed from the base info's name with separators such as
   * ".", "#", "|" or a leading "?", depending on the kind.
   */
  @NotNull
  String getArgumentName();

  /**
   * Info this one is built on. A variable info returns itself, while constant and plain function
   * infos return null; unwrapBaseInfo relies on both to stop walking.
   */
  @Nullable
  PhpStateArgumentInfo getBaseInfo();

  /**
   * Checkers specific to this kind of info; each function answers whether a given instruction may
   * change the state. The direct flag is passed down to nested infos and side-effect checks.
   */
  @Unmodifiable
  Collection<Function<PhpInstruction, Boolean>> doGetStateDependenciesCheckers(boolean direct);

  /**
   * When the own checkers are empty, indirect ones are skipped too; for example a constant info
   * has no own checkers, so it ends up with no dependencies at all.
   */
  @Unmodifiable
  default Collection<Function<PhpInstruction, Boolean>> getStateDependenciesCheckers(boolean direct) {
    Collection<Function<PhpInstruction, Boolean>> dependencies = doGetStateDependenciesCheckers(direct);
    if (dependencies.isEmpty()) return Collections.emptyList();

    return ContainerUtil.union(dependencies, getIndirectDependencies(direct));
  }

  /**
   * By default the only indirect dependency is one array-name checker built from this info's name
   * and element predicate; the variable info overrides this with a scope-aware variant.
   */
  @Unmodifiable
  default Collection<Function<PhpInstruction, Boolean>> getIndirectDependencies(boolean direct) {
    return Collections.singleton(PhpVariableRangeCheckDfaBasedTypeState.createArrayNameDependency(this, getArgumentName(),
                                                                                                  getElementPredicate(), direct));
  }

  /**
   * Tells which PSI elements belong to this kind of info; it is handed to the array-name
   * dependency together with the name.
   */
  Predicate<PsiElement> getElementPredicate();

  /**
   * Builds an info recursively, inner expression first. For $a->b['k'] the variable info for $a is
   * wrapped in a field info, which in turn is wrapped in an array info. Any unsupported piece
   * makes the whole result null.
   */
  @Nullable
  static PhpStateArgumentInfo tryCreateInfo(@Nullable PsiElement argument, boolean direct) {
    if (argument instanceof Variable) {
      return new PhpVariableStateArgumentInfo(((Variable)argument).getName());
    }
    if (argument instanceof FieldReference) {
      // The receiver of the field access is resolved recursively, so chains like $this->a->b work;
      // if the receiver is untrackable, the branch falls through to return null.
      final PhpStateArgumentInfo variableInfo = tryCreateInfo(((FieldReference)argument).getClassReference(), direct);
      final String name = ((FieldReference)argument).getName();
      if (variableInfo != null) {
        // A null name means the field name is itself an expression, as in $obj->$prop; it can only
        // be tracked when an info for that name node exists.
        if (name == null) {
          PhpStateArgumentInfo variableNameNodeInfo = PhpPreviousFieldDfaAnalyzerProcessor.getNameNodeArgumentInfo((FieldReference)argument, direct);
          return variableNameNodeInfo != null ? new PhpDynamicFieldStateArgumentInfo(variableInfo, variableNameNodeInfo) : null;
        }
        return new PhpFieldStateArgumentInfo(variableInfo, name);
      }
    }
    else if (argument instanceof ArrayAccessExpression) {
      final PhpStateArgumentInfo variableInfo = tryCreateInfo(((ArrayAccessExpression)argument).getValue(), direct);
      final ArrayIndex index = ((ArrayAccessExpression)argument).getIndex();
      // An access without an index, such as $a[], gives a null index value, which create accepts.
      final PhpPsiElement indexValue = index != null ? index.getValue() : null;
      final PhpArrayStateArgumentInfo info = PhpArrayStateArgumentInfo.create(variableInfo, indexValue);
      if (info != null) {
        return info;
      }
    }
    else if (argument instanceof ConstantReference ||
             (argument instanceof ClassConstantReference && ((ClassConstantReference)argument).getClassReference() instanceof ClassReference)) {
      final String signature = ((PhpReference)argument).getSignature();
      if (!signature.isEmpty()) {
        return new PhpConstantReferenceArgumentInfo(signature);
      }
    }
    else if (argument instanceof FunctionReference && direct && !PhpSideEffectDetector.canContainSideEffect(argument)) {
      final String signature = getFullSignature(argument, 0);
      if (signature != null && !signature.isEmpty()) {
        final Collection<PsiElement> arguments = Arrays.asList(((FunctionReference)argument).getParameters());
        // Each argument element is paired with its own info, which is null when the argument is
        // untrackable.
        final Map<PsiElement, PhpStateArgumentInfo> argumentsInfosMap = ContainerUtil.map2Map(arguments, element -> Pair.create(element, tryCreateInfo(element, direct)));
        // Bails out when some argument is neither trackable nor a literal or constant; for example
        // f($a + 1) yields null here, because the binary expression has no info and is not
        // constant.
        if (containsNonConstantExpressionWithoutInfo(argumentsInfosMap)) {
          return null;
        }
        // A method call additionally needs an info for its receiver; $obj->m(1) is tracked only
        // because $obj resolves to a variable info.
        if (argument instanceof MethodReference) {
          final PhpStateArgumentInfo classReferenceInfo = tryCreateInfo(((MethodReference)argument).getClassReference(), direct);
          return classReferenceInfo != null ? new PhpMethodStateArgumentInfo(signature, classReferenceInfo, arguments) : null;
        }
        return new PhpFunctionStateArgumentInfo(signature, arguments);
      }
    }
    else if (argument instanceof UnaryExpression) {
      final PsiElement operation = ((UnaryExpression)argument).getOperation();
      final IElementType operationType = PsiUtilCore.getElementType(operation);
      // Only cast operators are handled: (int)$x wraps $x's info, while other unary operations
      // like !$x give null.
      if (operationType != null && PhpTokenTypes.tsCAST_OPS.contains(operationType)) {
        final PhpStateArgumentInfo valueInfo = tryCreateInfo(((UnaryExpression)argument).getValue(), direct);
        if (valueInfo != null) {
          return new PhpTypeCastArgumentInfo(operationType, valueInfo);
        }
      }
    }
    return null;
  }

  /**
   * Walks the field reference's children from last to first and returns the first expression or
   * variable node, which is the dynamic name part; reaching -> or :: first means there is none,
   * and null is returned.
   */
  static PsiElement getVariableNameNode(FieldReference field) {
    for (PsiElement child = field.getLastChild(); child != null; child = child.getPrevSibling()) {
      if (child instanceof PhpExpression || isOfType(child, PhpStubElementTypes.VARIABLE)) return child;
      if (isOfType(child, PhpTokenTypes.ARROW, PhpTokenTypes.SCOPE_RESOLUTION)) return null;
    }
    return null;
  }

  /**
   * Builds a signature for a call chain by recursing into each method's receiver, so $a->b()->c()
   * signs c from the signature of $a->b(), which is signed from $a. Any other reference uses its
   * own signature, and non-references give null.
   */
  @Nullable
  private static String getFullSignature(PsiElement argument, int depth) {
    // limits recursion on long call chains
    if (depth >= 200) return null;
    if (argument instanceof MethodReference) {
      return METHOD.sign(getFullSignature(((MethodReference)argument).getClassReference(), depth + 1) + "." + ((MethodReference)argument).getName());
    }
    else if (argument instanceof PhpReference) {
      return ((PhpReference)argument).getSignature();
    }
    return null;
  }

  /**
   * True if any argument both lacks an info and is not a constant expression; an empty map gives
   * false.
   */
  private static boolean containsNonConstantExpressionWithoutInfo(@Unmodifiable Map<PsiElement, PhpStateArgumentInfo> argumentsInfosMap) {
    return EntryStream.of(argumentsInfosMap).filterKeyValue((k, v) -> v == null &&
                                                                      !isConstantExpression(k)).findAny().isPresent();
  }

  /**
   * Literal strings, numbers, global constants and class constants count as constant arguments
   * here.
   */
  private static boolean isConstantExpression(PsiElement key) {
    return key instanceof StringLiteralExpression ||
           isOfType(key, PhpElementTypes.NUMBER) ||
           key instanceof ConstantReference ||
           key instanceof ClassConstantReference;
  }

  /**
   * Root info for a plain variable, keyed only by its name.
   */
  class PhpVariableStateArgumentInfo implements PhpStateArgumentInfo {
    @NotNull
    @NlsSafe
    private final String myVariableName;

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      PhpVariableStateArgumentInfo info = (PhpVariableStateArgumentInfo)o;
      return Objects.equals(myVariableName, info.myVariableName);
    }

    @Override
    public int hashCode() {
      return Objects.hash(myVariableName);
    }

    public PhpVariableStateArgumentInfo(@NotNull @NlsSafe String variableName) {
      myVariableName = variableName;
    }

    @Override
    public @NotNull String getArgumentName() {
      //noinspection ConstantConditions
      return myVariableName;
    }

    /**
     * Returning itself marks this as the end of a base chain; unwrapBaseInfo stops when an info is
     * its own base.
     */
    @Override
    public @Nullable PhpStateArgumentInfo getBaseInfo() {
      return this;
    }

    @Override
    public Collection<Function<PhpInstruction, Boolean>> doGetStateDependenciesCheckers(boolean direct) {
      // Own dependency is a single checker created for this variable name.
      return Collections.singleton(PhpPreviousDfaAnalyzerProcessor.createVariableNameDependency(myVariableName));
    }

    @Override
    public Collection<Function<PhpInstruction, Boolean>> getIndirectDependencies(boolean direct) {
      // Without a scope holder, the scope-aware variant reduces to the default single array-name
      // dependency.
      return getIndirectDependencies(direct, null);
    }

    @Override
    public Predicate<PsiElement> getElementPredicate() {
      // Matches Variable elements whose name equals this one by equalsVariableNames, not just any
      // variable.
      return (obj) -> obj instanceof Variable && equalsVariableNames(((Variable)obj).getName(),  getArgumentName());
    }

    /**
     * Scope-aware indirect dependencies: besides the default one, any call that may have side
     * effects is treated as able to change the variable when it is a superglobal, or, in direct
     * mode, when it is declared at file scope or through a global statement. For example, after
     * global $cfg, a call foo() may alter $cfg.
     */
    @Unmodifiable
    public Collection<Function<PhpInstruction, Boolean>> getIndirectDependencies(boolean direct,
                                                                                 @Nullable PhpScopeHolder scopeHolder) {
      final Collection<Function<PhpInstruction, Boolean>> indirectDependencies = PhpStateArgumentInfo.super.getIndirectDependencies(direct);
      if (scopeHolder != null) {
        // Superglobals get the call checker regardless of the direct flag.
        if (isSuperGlobal(myVariableName)) {
          return ContainerUtil.union(indirectDependencies,
                                     Collections.singleton(createNonPureFunctionCallDependency(direct)));
        }
        if (direct) {
          final Set<? extends PhpNamedElement> declarations = VariableImpl.collectDeclarationsByScope(
            scopeHolder, false, myVariableName);
          // In a file scope any declaration makes the variable global-like; in other scopes only a
          // declaration whose parent is a Global statement does.
          if ((scopeHolder instanceof PhpFile && !declarations.isEmpty())
              || ContainerUtil.exists(declarations, declaration -> declaration.getParent() instanceof Global)) {
            return ContainerUtil.union(indirectDependencies,
                                       Collections.singleton(createNonPureFunctionCallDependency(direct)));
          }
        }
      }
      return indirectDependencies;
    }

    /**
     * The checker matches call instructions whose function reference may contain side effects,
     * asking the detector with the same direct flag.
     */
    private static Function<PhpInstruction, Boolean> createNonPureFunctionCallDependency(boolean direct) {
      return i -> i instanceof PhpCallInstruction && PhpSideEffectDetector
        .canContainSideEffect((((PhpCallInstruction)i).getFunctionReference()), direct);
    }
  }

  /**
   * Info for a named field access; its name is the base name, a dot and the field name.
   */
  class PhpFieldStateArgumentInfo implements PhpStateArgumentInfo {
    private final PhpStateArgumentInfo myBaseInfo;
    private final String myFieldName;

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      PhpFieldStateArgumentInfo info = (PhpFieldStateArgumentInfo)o;
      return Objects.equals(myBaseInfo, info.myBaseInfo) && Objects.equals(myFieldName, info.myFieldName);
    }

    @Override
    public int hashCode() {
      return Objects.hash(myBaseInfo, myFieldName);
    }

    public PhpFieldStateArgumentInfo(PhpStateArgumentInfo baseInfo, String fieldName) {
      myBaseInfo = baseInfo;
      myFieldName = fieldName;
    }

    @Override
    public @NotNull String getArgumentName() {
      return myBaseInfo.getArgumentName() + "." + myFieldName;
    }

    @Override
    public @Nullable PhpStateArgumentInfo getBaseInfo() {
      return myBaseInfo;
    }

    @Override
    public Collection<Function<PhpInstruction, Boolean>> doGetStateDependenciesCheckers(boolean direct) {
      // Keeps all of the base's own checkers and appends those from expand, so a change to the
      // receiver or to this field both invalidate it.
      return StreamEx.of(myBaseInfo.doGetStateDependenciesCheckers(direct))
                     .append(PhpFunctionStateArgumentInfo.expand(this, direct))
                     .collect(Collectors.toList());
    }

    @Override
    public Predicate<PsiElement> getElementPredicate() {
      // Matches any field reference, whatever its name or receiver.
      return FieldReference.class::isInstance;
    }
  }

  /**
   * Info for an array element access; the index element is null for an access without an index.
   */
  class PhpArrayStateArgumentInfo implements PhpStateArgumentInfo {
    private final PhpStateArgumentInfo myBaseInfo;
    @Nullable
    private final PsiElement myIndex;

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      PhpArrayStateArgumentInfo info = (PhpArrayStateArgumentInfo)o;
      return Objects.equals(myBaseInfo, info.myBaseInfo) && Objects.equals(myIndex, info.myIndex);
    }

    @Override
    public int hashCode() {
      return Objects.hash(myBaseInfo, myIndex);
    }

    public PhpArrayStateArgumentInfo(PhpStateArgumentInfo baseInfo, @Nullable PsiElement index) {
      myBaseInfo = baseInfo;
      myIndex = index;
    }

    @Override
    public @NotNull String getArgumentName() {
      // Name is the base name, "#" and the index's value text, or nothing after "#" when the index
      // is missing.
      return myBaseInfo.getArgumentName() + "#" + (myIndex != null ? getValueInfoText(myIndex) : "");
    }

    @Override
    public @Nullable PhpStateArgumentInfo getBaseInfo() {
      return myBaseInfo;
    }

    public @Nullable PsiElement getIndex() {
      return myIndex;
    }

    @Override
    public Collection<Function<PhpInstruction, Boolean>> doGetStateDependenciesCheckers(boolean direct) {
      // Combines the base's own checkers with an array-name dependency for this element;
      // ContainerUtil.union returns a set, so duplicate checker objects collapse.
      Set<Function<PhpInstruction, Boolean>> dependencies = ContainerUtil.union(myBaseInfo.doGetStateDependenciesCheckers(direct),
                                                                                Collections
                                                                                  .singleton(
                                                                                    createArrayNameDependency(this, getArgumentName(),
                                                                                                              getElementPredicate(),
                                                                                                              direct)));

      // Index dependencies are added so that $a[$i] is invalidated when $i changes.
      return ContainerUtil.union(dependencies, getIndexDependencies(myIndex, direct));
    }

    @Override
    public Predicate<PsiElement> getElementPredicate() {
      return ArrayAccessExpression.class::isInstance;
    }

    /**
     * If the index itself is trackable, its full checkers are returned. For a string literal such
     * as "key_$i", the checkers of each embedded variable are returned instead. Any other index
     * gives an empty list.
     */
    public static Collection<Function<PhpInstruction, Boolean>> getIndexDependencies(@Nullable PsiElement index,
                                                                                     boolean direct) {
      final PhpStateArgumentInfo indexInfo = tryCreateInfo(index, direct);
      if (indexInfo != null) return indexInfo.getStateDependenciesCheckers(direct);
      if (index instanceof StringLiteralExpression) {
        // Each Variable child is replaced by its first PSI child when it has one, else kept as is,
        // before an info is built for it; untrackable ones are dropped.
        return PhpPsiUtil.<PhpPsiElement>getChildren(index, Variable.class::isInstance).stream().map(v -> (PhpPsiElement)ObjectUtils.notNull(v.getFirstPsiChild(), v))
                         .map(v -> tryCreateInfo(v, direct)).filter(Objects::nonNull)
                         .flatMap(i -> i.getStateDependenciesCheckers(direct).stream())
                         .collect(Collectors.toList());
      }
      return Collections.emptyList();
    }

    /**
     * Needs a base info and an index that is either absent or has a value text. An index for which
     * getValueInfoText gives null makes the whole access untrackable.
     */
    @Nullable
    public static PhpArrayStateArgumentInfo create(@Nullable PhpStateArgumentInfo baseInfo, PhpPsiElement indexValue) {
      if (baseInfo != null && (getValueInfoText(indexValue) != null || indexValue == null)) {
        return new PhpArrayStateArgumentInfo(baseInfo, indexValue);
      }
      return null;
    }
  }

  /**
   * Info for a global or class-qualified constant, keyed by its signature; it has no base and no
   * dependencies.
   */
  class PhpConstantReferenceArgumentInfo implements PhpStateArgumentInfo {
    private final String mySignature;

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      PhpConstantReferenceArgumentInfo info = (PhpConstantReferenceArgumentInfo)o;
      return Objects.equals(mySignature, info.mySignature);
    }

    @Override
    public int hashCode() {
      return Objects.hash(mySignature);
    }

    public PhpConstantReferenceArgumentInfo(String signature) {
      mySignature = signature;
    }

    @Override
    public @NotNull String getArgumentName() {
      // The name is the signature prefixed with "?".
      return "?" + mySignature;
    }

    @Override
    public @Nullable PhpStateArgumentInfo getBaseInfo() {
      return null;
    }

    @Override
    public Collection<Function<PhpInstruction, Boolean>> doGetStateDependenciesCheckers(boolean direct) {
      return Collections.emptyList();
    }

    @Override
    public Predicate<PsiElement> getElementPredicate() {
      return (argument) -> argument instanceof ConstantReference ||
                           (argument instanceof ClassConstantReference && ((ClassConstantReference)argument).getClassReference() instanceof ClassReference);
    }
  }

  /**
   * Info for a side-effect-free function call, keyed by signature; it keeps the raw argument
   * elements rather than their infos, so names and checkers are recomputed from them on each call.
   */
  class PhpFunctionStateArgumentInfo implements PhpStateArgumentInfo {
    private final String mySignature;
    private final Collection<PsiElement> myInfos;

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      PhpFunctionStateArgumentInfo info = (PhpFunctionStateArgumentInfo)o;
      return Objects.equals(mySignature, info.mySignature) && Objects.equals(myInfos, info.myInfos);
    }

    @Override
    public int hashCode() {
      return Objects.hash(mySignature, myInfos);
    }

    public PhpFunctionStateArgumentInfo(String signature, Collection<@NotNull PsiElement> argumentsInfos) {
      mySignature = signature;
      myInfos = argumentsInfos;
    }

    @Override
    public @NotNull String getArgumentName() {
      // Arguments are joined with "|" after the signature, each by its info name, or by its source
      // text when untrackable, so a literal 1 contributes "1".
      return mySignature + "|" + StringUtil.join(myInfos, argument -> getName(argument), "|");
    }

    private static String getName(PsiElement argument) {
      // Infos are built with direct set to false, so nested call arguments never get an info and
      // fall back to their text.
      final PhpStateArgumentInfo info = tryCreateInfo(argument, false);
      return info != null ? info.getArgumentName() : argument.getText();
    }

    @Override
    public @Nullable PhpStateArgumentInfo getBaseInfo() {
      return null;
    }

    @Override
    public Collection<Function<PhpInstruction, Boolean>> doGetStateDependenciesCheckers(boolean direct) {
      // Untrackable arguments are skipped; each trackable one contributes its own checkers plus
      // those from expand.
      return myInfos.stream().map(argument -> tryCreateInfo(argument, direct))
                    .filter(Objects::nonNull)
                    .flatMap(info -> StreamEx.of(info.doGetStateDependenciesCheckers(direct)).append(expand(info, direct)))
                    .collect(Collectors.toList());
    }

    @Override
    public Predicate<PsiElement> getElementPredicate() {
      return FunctionReference.class::isInstance;
    }

    /**
     * Gives every info a field-name dependency on its base and an array-name dependency on itself.
     * If the innermost base is the $this variable, a checker for static-syntax method calls in the
     * class hierarchy is appended, since such calls may touch $this state.
     */
    public static StreamEx<Function<PhpInstruction, Boolean>> expand(PhpStateArgumentInfo info, boolean direct) {
      PhpStateArgumentInfo baseInfo = info.getBaseInfo();
      StreamEx<Function<PhpInstruction, Boolean>> checkers = StreamEx.of(
        PhpVariableRangeCheckDfaBasedTypeState.createFieldNameDependency(baseInfo, info.getArgumentName(), direct),
        PhpVariableRangeCheckDfaBasedTypeState.createArrayNameDependency(info, info.getArgumentName(), info.getElementPredicate(), direct)
      );

      PhpStateArgumentInfo unwrappedBaseInfo = unwrapBaseInfo(baseInfo);
      // unwrapBaseInfo returns null for chains ending in a constant or function info, which fails
      // the instanceof test and skips the call checker.
      if (!(unwrappedBaseInfo instanceof PhpVariableStateArgumentInfo) || !PhpLangUtil.isThisReference(unwrappedBaseInfo.getArgumentName())) return checkers;
      return checkers.append(getCallDependencyChecker(direct));
    }

    public static @NotNull Function<PhpInstruction, Boolean> getCallDependencyChecker(boolean direct) {
      // Only call instructions whose reference is a method reference passing the hierarchy test
      // return true; all other instructions give false.
      return i -> {
        if (i instanceof PhpCallInstruction) {
          FunctionReference reference = ((PhpCallInstruction)i).getFunctionReference();
          if (reference instanceof MethodReference && isMethodCallFromHierarchyWithSideEffects((MethodReference)reference, direct)) {
            return true;
          }
        }
        return false;
      };
    }

    /**
     * Applies only to calls written with static syntax on a plain class reference inside a class,
     * such as parent::foo(). In non-direct mode every such call counts; in direct mode it must
     * also possibly have side effects and resolve into the hierarchy, because && binds tighter
     * than ||.
     */
    private static boolean isMethodCallFromHierarchyWithSideEffects(MethodReference reference, boolean direct) {
      if (!reference.isStatic() || !(reference.getClassReference() instanceof ClassReference)) return false;
      PhpClass phpClass = PhpPsiUtil.getParentOfClass(reference, PhpClass.class);
      if (phpClass == null) return false;
      return !direct || canContainSideEffect(reference) && isResolvedMethodInsideHierarchy(reference, phpClass);
    }

    private static boolean isResolvedMethodInsideHierarchy(MethodReference reference, PhpClass phpClass) {
      // Any one resolved candidate is enough: it must be an instance method whose class is the
      // enclosing class, an ancestor of it, or a descendant of it.
      return ContainerUtil.exists(reference.multiResolveStrict(Method.class), method -> {
        PhpClass superClass = method.getContainingClass();
        return !method.isStatic() &&
               superClass != null &&
               (superClass == phpClass || PhpClassHierarchyUtils.isSuperClass(superClass, phpClass, true) || PhpClassHierarchyUtils.isSuperClass(phpClass, superClass, true));
      });
    }

    /**
     * For $this->a['k'] the argument is the field info, whose base is the variable info for $this;
     * that variable is its own base, so the loop stops and returns it.
     */
    private static @Nullable PhpStateArgumentInfo unwrapBaseInfo(PhpStateArgumentInfo baseInfo) {
      // follows base infos until none is left or an info is its own base
      while (baseInfo != null) {
        PhpStateArgumentInfo old = baseInfo;
        baseInfo = baseInfo.getBaseInfo();
        if (old == baseInfo) {
          break;
        }
      }
      return baseInfo;
    }

    public String getSignature() {
      return  mySignature;
    }
  }

  /**
   * Info for a method call; it adds the receiver info, which also serves as its base.
   */
  class PhpMethodStateArgumentInfo extends PhpFunctionStateArgumentInfo {
    private final PhpStateArgumentInfo myClassArgumentIfo;

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      if (!super.equals(o)) return false;
      PhpMethodStateArgumentInfo info = (PhpMethodStateArgumentInfo)o;
      return Objects.equals(myClassArgumentIfo, info.myClassArgumentIfo);
    }

    @Override
    public int hashCode() {
      return Objects.hash(super.hashCode(), myClassArgumentIfo);
    }

    public PhpMethodStateArgumentInfo(String signature, PhpStateArgumentInfo classArgumentIfo, Collection<PsiElement> argumentsInfos) {
      super(signature, argumentsInfos);
      myClassArgumentIfo = classArgumentIfo;
    }

    @Override
    public Collection<Function<PhpInstruction, Boolean>> doGetStateDependenciesCheckers(boolean direct) {
      // Combines argument checkers, the receiver's own checkers, expand for this call, and a
      // field-name dependency on the receiver with no specific field name.
      return StreamEx.of(super.doGetStateDependenciesCheckers(direct))
                     .append(myClassArgumentIfo.doGetStateDependenciesCheckers(direct))
                     .append(expand(this, direct))
                     .append(PhpVariableRangeCheckDfaBasedTypeState.createFieldNameDependency(getBaseInfo(), null, direct))
                     .collect(Collectors.toList());
    }

    @Override
    public @Nullable PhpStateArgumentInfo getBaseInfo() {
      return myClassArgumentIfo;
    }

    @Override
    public @NotNull String getArgumentName() {
      // The receiver's name is put before the function-style name, so equal calls on different
      // receivers get different keys.
      return myClassArgumentIfo.getArgumentName() + "|" + super.getArgumentName();
    }

    @Override
    public Predicate<PsiElement> getElementPredicate() {
      return MethodReference.class::isInstance;
    }
  }

  /**
   * Info for a type cast wrapping another info; the name starts with the cast token's debug name.
   */
  class PhpTypeCastArgumentInfo implements PhpStateArgumentInfo {
    private final IElementType myTokenType;
    private final PhpStateArgumentInfo myValueInfo;

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      PhpTypeCastArgumentInfo info = (PhpTypeCastArgumentInfo)o;
      return Objects.equals(myTokenType, info.myTokenType) && Objects.equals(myValueInfo, info.myValueInfo);
    }

    @Override
    public int hashCode() {
      return Objects.hash(myTokenType, myValueInfo);
    }

    public PhpTypeCastArgumentInfo(IElementType tokenType, PhpStateArgumentInfo valueInfo) {
      myTokenType = tokenType;
      myValueInfo = valueInfo;
    }

    @Override
    public @NotNull String getArgumentName() {
      return myTokenType.getDebugName() + "|" + myValueInfo.getArgumentName();
    }

    @Override
    public @Nullable PhpStateArgumentInfo getBaseInfo() {
      // Base and own checkers are delegated to the wrapped value, so (int)$x has the base and own
      // checkers of $x, while the default indirect dependency still uses the cast's own name.
      return myValueInfo.getBaseInfo();
    }

    @Override
    public Collection<Function<PhpInstruction, Boolean>> doGetStateDependenciesCheckers(boolean direct) {
      return myValueInfo.doGetStateDependenciesCheckers(direct);
    }

    @Override
    public Predicate<PsiElement> getElementPredicate() {
      return UnaryExpression.class::isInstance;
    }
  }

  /**
   * Field info whose field name is an expression, as in $obj->$prop; the stored info for the name
   * node adds extra dependencies.
   */
  class PhpDynamicFieldStateArgumentInfo extends PhpFieldStateArgumentInfo {
    @NotNull
    private final PhpStateArgumentInfo myDynamicVariableNameNode;

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      if (!super.equals(o)) return false;
      PhpDynamicFieldStateArgumentInfo info = (PhpDynamicFieldStateArgumentInfo)o;
      return Objects.equals(myDynamicVariableNameNode, info.myDynamicVariableNameNode);
    }

    @Override
    public int hashCode() {
      return Objects.hash(super.hashCode(), myDynamicVariableNameNode);
    }

    public PhpDynamicFieldStateArgumentInfo(PhpStateArgumentInfo baseInfo, PhpStateArgumentInfo dynamicVariableNameNode) {
      // The field name passed up is "$" followed by the name node's argument name, which keeps it
      // apart from literal field names in the key.
      super(baseInfo, "$" + dynamicVariableNameNode.getArgumentName());

      myDynamicVariableNameNode = dynamicVariableNameNode;
    }

    @Override
    public Collection<Function<PhpInstruction, Boolean>> doGetStateDependenciesCheckers(boolean direct) {
      // A union of the field's checkers and the name-node checkers, so changing either the
      // receiver or the name expression invalidates the state.
      return ContainerUtil.union(super.doGetStateDependenciesCheckers(direct), getDynamicVariableNameNodeDependencies(direct));
    }

    private @NotNull List<Function<PhpInstruction, Boolean>> getDynamicVariableNameNodeDependencies(boolean direct) {
      // Appends expand for this info, the name node's own checkers and a field-name dependency on
      // the receiver with no specific field name.
      return StreamEx.of(PhpFunctionStateArgumentInfo.expand(this, direct))
                     .append(myDynamicVariableNameNode.doGetStateDependenciesCheckers(direct))
                     .append(PhpVariableRangeCheckDfaBasedTypeState.createFieldNameDependency(getBaseInfo(), null, direct))
                     .collect(Collectors.toList());
    }
  }
}
