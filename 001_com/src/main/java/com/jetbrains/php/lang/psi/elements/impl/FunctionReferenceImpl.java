/*
 * Implements the PHP function-call element, whose callee is its first child. resolveLocal looks in
 * the containing file's top-level definitions, in closures assigned to a callee variable (found by
 * walking control flow backwards), or in `__invoke` methods of the callee's local types.
 * resolveGlobal starts from those local results, follows a function `use` import to its target
 * name and namespace, and falls back to the project index by name or by the callee's global type.
 * The results then go to extendedResolve2. The static helpers take a PhpReference, so other
 * reference kinds can share the same resolution, FQN and signature logic.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.google.common.base.Suppliers;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowBuilder;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.lang.PhpCallbackReferenceBase;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.PhpReferenceContributor;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.ParenthesizedExpression;
import com.jetbrains.php.lang.psi.elements.PhpCallableFunction;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpPotentialGlobalEntryTP;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The callee child can be a name, a string literal, a parenthesized expression, a variable or
 * `new` expression, an array callback or a closure literal, and each method below branches on
 * these forms.
 */
public class FunctionReferenceImpl extends PhpReferenceImpl implements FunctionReference {
  public FunctionReferenceImpl(ASTNode node) {
    super(node);
  }

  protected void accept(@NotNull PhpElementVisitor visitor) {
    visitor.visitPhpFunctionCall(this);
  }

  @Override
  @Nullable
  public ParameterList getParameterList() {
    // Null when the call node has no argument-list child.
    return PsiTreeUtil.getChildOfType(this, ParameterList.class);
  }

  @Override
  public PsiElement @NotNull [] getParameters() {
    final ParameterList parameterList = getParameterList();
    // Returns the shared empty array rather than null, so callers can iterate the arguments
    // without a check.
    return parameterList != null ? parameterList.getParameters() : PsiElement.EMPTY_ARRAY;
  }

  @Override
  @Nullable
  public String getName() {
    // When the callee is a string literal, its contents become the call's name, so a quoted name
    // resolves like a plain identifier.
    PhpPsiElement element = getFirstPsiChild();
    if (element instanceof StringLiteralExpression) {
      return ((StringLiteralExpression)element).getContents();
    }
    return super.getName();
  }

  @Override
  public @NotNull Collection<? extends PhpNamedElement> resolveGlobal(boolean forCompletion) {
    return resolveGlobal(this);
  }

  /**
   * Local results come first. A `use` import with a target replaces the name and namespace and
   * clears insertNS, and if several imports match, the last one wins. Local Function definitions
   * are kept as they are, and the index is searched only when none were found.
   */
  @NotNull
  static Collection<? extends PhpNamedElement> resolveGlobal(@NotNull PhpReference functionReference) {
    Collection<? extends PhpNamedElement> localResult = functionReference.resolveLocal();
    String name = functionReference.getName();
    String namespase = functionReference.getNamespaceName();
    // allowGlobal sets the flag that is passed to filterByNamespace below.
    boolean insertNS = allowGlobal(functionReference);

    Set<PhpNamedElement> namedElements = new HashSet<>();
    for (PhpNamedElement localElement : localResult) {
      if (localElement instanceof PhpUse) {
        PhpReference targetReference = ((PhpUse)localElement).getTargetReference();
        if (targetReference != null) {
          name = targetReference.getName();
          namespase = targetReference.getNamespaceName();
          insertNS = false;
        }
      }
      else if (localElement instanceof Function) {
        namedElements.add(localElement);
      }
    }
    if (namedElements.isEmpty()) {
      if (StringUtil.isNotEmpty(name)) {
        PhpIndex phpIndex = PhpIndex.getInstance(functionReference.getProject());

        Collection<Function> functions = phpIndex.getFunctionsByName(name);
        // Narrows the index hits, which are matched by name only, to the reference's namespace,
        // with insertNS passed through.
        functions = phpIndex.filterByNamespace(functions, namespase, insertNS);

        namedElements.addAll(functions);
      }
      else {
        // A nameless callee such as `$f()` or `(new Foo)()` is resolved through the callee's
        // global type. Each class FQN in that type contributes its `__invoke`, including inherited
        // ones, unless PhpLangUtil.isObject accepts the class that declares it.
        PhpPsiElement expression = functionReference.getFirstPsiChild();
        expression = unparenthesize(expression);
        PhpReference reference = getReference(expression);
        if (reference != null) {
          PhpIndex index = PhpIndex.getInstance(functionReference.getProject());
          Set<String> types = reference.getGlobalType().getTypes();
          for (String aType : types) {
              Collection<PhpClass> classes = index.getAnyByFQN(aType);
              for (PhpClass phpClass : classes) {
                  Method method = phpClass.findMethodByName("__invoke");
                  if (method != null) {
                      PhpClass invokeClass = method.getContainingClass();
                      if (invokeClass != null && !PhpLangUtil.isObject(invokeClass)) {
                          namedElements.add(method);
                      }
                  }
              }

          }
        }
      }
    }
    // All candidates, whether local or from the index, go through extendedResolve2 before being
    // returned.
    return PhpReferenceImpl.extendedResolve2(functionReference, namedElements);
  }

  @Override
  public @NotNull Collection<String> getSignatureParts() {
    String name = getName();
    // A named call is signed with its FQN. When the name has no namespace qualifier and the
    // namespace is not the root `\`, the signature is wrapped in the potential-global key,
    // matching PHP's fallback of unqualified function calls to the global namespace.
    if (StringUtil.isNotEmpty(name)) {
      String sig = PhpTypeSignatureKey.FUNCTION.sign(getFQN());
      if (getImmediateNamespaceName().isEmpty() && !"\\".equals(getNamespaceName())) {
        return Collections.singletonList(PhpPotentialGlobalEntryTP.TYPE_KEY.sign(sig));
      }
      else {
        return Collections.singletonList(sig);
      }
    } else {
      PhpPsiElement expressionElement = getFirstPsiChild();
      // An array callback such as `[$obj, 'run']` gives one method signature per class type of its
      // class part, using the string as the method name.
      if (expressionElement instanceof ArrayCreationExpression) {
        final PhpCallbackReferenceBase.PhpClassMemberCallbackReference ref =
          PhpReferenceContributor.getCallbackRefFromArray((ArrayCreationExpression)expressionElement);
        if (ref != null) {
          return getSignature(ref.getClassRef(), ref.getValue());
        }
      }

      // Any other callee that is a reference or `new` expression is treated as an invokable
      // object, so its signatures name `__invoke`.
      final PhpPsiElement expression = unparenthesize(this.getFirstPsiChild());
      final PhpReference reference = getReference(expression);
      if (reference != null) {
        return getSignature(reference, "__invoke");
      }

    }
    // Empty when the callee fits none of these forms, so no deferred type is produced.
    return Collections.emptyList();
  }

  @NotNull
  private static Collection<String> getSignature(PsiElement classReference, String methodName) {
    // The type is inferred from the class element. Primitive types that cannot be extended are
    // dropped. For a type `\Foo` and method `run`, one entry is added:
    // METHOD.sign(CLASS.signIfUnsigned("\Foo") + ".run").
    final PhpType phpType = new PhpType().add(classReference);
    Collection<String> res = new ArrayList<>();

    for (String type : phpType.getTypes()) {
      if (!PhpType.isNotExtendablePrimitiveType(type)) {
        res.add(PhpTypeSignatureKey.METHOD.sign(PhpTypeSignatureKey.CLASS.signIfUnsigned(type) + "." + methodName));
      }
    }

    return res;
  }

  @Override
  public @NotNull PhpType resolveLocalType() {
    // Recursive targets contribute only their declared and doc types, while all other targets go
    // to PhpCodeInsightUtil.getLocalType. This keeps the body that contains this call from feeding
    // its own type.
    final Collection<? extends PhpNamedElement> targets = resolveLocal();

    Collection<PhpNamedElement> targetsWithNonRecursiveCalls = getNonRecursiveTargets(this, targets);
    PhpType type = getTypeFromRecursiveTargets(targets, targetsWithNonRecursiveCalls);
    type.add(PhpCodeInsightUtil.getLocalType(this, targetsWithNonRecursiveCalls));
    return type;
  }

  @NotNull public static PhpType getTypeFromRecursiveTargets(Collection<? extends PhpNamedElement> targets, Collection<PhpNamedElement> targetsWithNonRecursiveCalls) {
    PhpType phpType = new PhpType();
    // Keeps exactly the targets missing from the non-recursive set, that is, the recursive ones.
    targets.stream()
            .filter(t -> !targetsWithNonRecursiveCalls.contains(t))
            .map(t -> new PhpType().add(t.getDeclaredType()).add(t.getDocType()))
            .forEach(phpType::add);
    return phpType;
  }

  /**
   * A target is dropped only when it is a Function whose name matches the call under
   * equalsFunctionNames and which encloses the reference. isAncestor is non-strict here. Any other
   * target, including `use` imports, is kept.
   */
  @NotNull public static Collection<PhpNamedElement> getNonRecursiveTargets(PhpReference functionReference, Collection<? extends PhpNamedElement> targets) {
    Collection<PhpNamedElement> targetsWithNonRecursiveCalls = new HashSet<>();
    for (PhpNamedElement target : targets) {
      // Calls of the enclosing function itself (recursive calls) are left out
      if (target instanceof Function && PhpLangUtil.equalsFunctionNames(functionReference.getName(), target.getName()) && PsiTreeUtil.isAncestor(target, functionReference, false)) {
        continue;
      }
      targetsWithNonRecursiveCalls.add(target);
    }
    return targetsWithNonRecursiveCalls;
  }

  @Override
  public @NotNull Collection<? extends PhpNamedElement> resolveLocal() {
    Set<PhpNamedElement> res = new HashSet<>();
    String name = getName();

    // A nameless callee resolves through its value. A variable also collects closures assigned to
    // it earlier, any reference adds `__invoke` from its local types, and a closure literal called
    // directly resolves to the function node it wraps.
    if (StringUtil.isEmpty(name)) {
      PhpPsiElement functionNameIdentifierElement = unparenthesize(getFirstPsiChild());
      PhpReference reference = getReference(functionNameIdentifierElement);
      if (reference != null) {
        if (reference instanceof Variable) {
          addAssignedClosures((Variable)reference, res);
        }
        addResolvedInvokeMethods(reference, res);
      }
      else if (PhpPsiUtil.isOfType(functionNameIdentifierElement, PhpElementTypes.CLOSURE)) {
        res.add((PhpNamedElement)functionNameIdentifierElement.getFirstPsiChild());
      }
    } else {
      addLocalDefinitions(this, res);
    }

    return res;
  }

  /**
   * The lookup key is getNamespaceName and the name concatenated as they stand. If the call has no
   * immediate qualifier and that key finds nothing, the root key is tried, so name `f` falls back
   * to `\f`.
   */
  static void addLocalDefinitions(@NotNull PhpReference funRef, Set<PhpNamedElement> defSet) {
    String name = funRef.getName();
    String immediateNS = funRef.getImmediateNamespaceName();

    PsiFile file = funRef.getContainingFile();
    if (file instanceof PhpFile) {
      MultiMap<String, PhpNamedElement> map = ((PhpFile)file).getTopLevelDefs();
      String fqn = funRef.getNamespaceName() + name;
      Collection<PhpNamedElement> its = map.get(fqn);
      if (immediateNS.isEmpty() && its.isEmpty()) {
        its = map.get('\\' + name);
      }
      // Memoized so isSkipUses runs at most once, and only if an import entry reaches that test.
      Supplier<Boolean> skipUses = Suppliers.memoize(() -> isSkipUses(funRef, immediateNS));
      for (PhpNamedElement it : its) {
        // `&&` binds tighter than `||`. A Function always matches. A PhpUse matches only when
        // imports are not skipped, it imports a function, and the call has no immediate namespace
        // qualifier.
        if (it instanceof Function || it instanceof PhpUse && !skipUses.get() && PhpUseImpl.isOfFunction((PhpUse) it) && immediateNS.isEmpty()) {
          defSet.add(it);
        }
      }
    }
  }

  private static boolean isSkipUses(@NotNull PhpReference funRef, String immediateNS) {
    // Imports are skipped when the qualifier starts with `\`, or when the reference lies inside a
    // PhpUse that is not within a PhpClass.
    return !immediateNS.isEmpty() && immediateNS.charAt(0) == '\\'
            || PhpPsiUtil.getParentOfClass(funRef, false, PhpUse.class) != null
            && PhpPsiUtil.getParentOfClass(funRef, true, PhpClass.class) == null;
  }

  /**
   * Local types are looked up directly as top-level definition keys in this file. Only a class's
   * own `__invoke` is taken, unlike the inherited lookup in resolveGlobal.
   */
  private void addResolvedInvokeMethods(PhpReference reference, Set<PhpNamedElement> res) {
    final PsiFile file = getContainingFile();

    if (file instanceof PhpFile) {
      final MultiMap<String, PhpNamedElement> map = ((PhpFile)file).getTopLevelDefs();

      for (String type : reference.resolveLocalType().getTypes()) {
        Collection<PhpNamedElement> classes = map.get(type);
        for (PhpNamedElement aClass : classes) {
          if (aClass instanceof PhpClass) {
            Method method = ((PhpClass)aClass).findOwnMethodByName("__invoke");
            if (method != null) {
              res.add(method);
            }
          }
        }
      }
    }
  }

  public static void addAssignedClosures(@NotNull Variable reference, final Set<? super PhpNamedElement> res) {
    final PhpScopeHolder scopeHolder = PhpPsiUtil.getScopeHolder(reference);
    addAssignedClosures(reference, res, scopeHolder);
  }

  private static Collection<? extends PhpNamedElement> getAssignedClosures(PsiElement variable,
                                                                           @NotNull AssignmentExpression assignmentExpression) {
    // Only an assignment whose target is this exact variable element counts. A closure literal
    // yields its function child, or nothing if that child is absent, and a callable value yields
    // its own local resolution.
    if (assignmentExpression.getVariable() == variable) {
      PhpPsiElement value = assignmentExpression.getValue();
      if (PhpPsiUtil.isOfType(value, PhpElementTypes.CLOSURE)) {
        return value.getFirstPsiChild() != null ? List.of((PhpNamedElement)value.getFirstPsiChild()) : Collections.emptyList();
      }
      else if (value instanceof PhpCallableFunction) {
        return ((PhpCallableFunction)value).resolveLocal();
      }
    }
    return Collections.emptyList();
  }

  private static void addAssignedClosures(Variable reference, final Set<? super PhpNamedElement> res, @Nullable PhpScopeHolder scopeHolder) {
    // Finds this variable's access in the scope holder's control flow and walks earlier
    // instructions. The flag records whether any assigning write was found.
    final PhpAccessVariableInstruction instruction = PhpControlFlowUtil.getAccessInstructionInScopeHolder(scopeHolder, reference, PhpAccessVariableInstruction.class);
    final Ref<Boolean> processedAssignment = new Ref<>(Boolean.FALSE);
    final String variableName = reference.getName();

    if (instruction != null) {
      PhpControlFlowUtil.processPredecessors(instruction, false, new PhpInstructionProcessor() {
        @Override
        public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instr) {
          // A write to the same variable name counts only if an AssignmentExpression encloses it
          // before the enclosing Statement. Returning false then tells the processor to stop, and
          // any other instruction continues the walk.
          if (PhpLangUtil.equalsVariableNames(instr.getVariableName(), variableName) && instr.getAccess().isWrite()) {
            AssignmentExpression ae = PhpPsiUtil.getParentByCondition(instr.getAnchor(), AssignmentExpression.INSTANCEOF,
                                                                      Statement.INSTANCEOF);

            if (ae != null) {
              res.addAll(getAssignedClosures(instr.getAnchor(), ae));

              processedAssignment.set(Boolean.TRUE);

              return false;
            }
          }
          return true;
        }
      });
    }

    // When no assignment was found inside a closure, the search moves to the variables it uses
    // from the outer scope holder. The first one with the same name, after duplicates by name are
    // removed, is searched there, recursing outward. Outside arrow functions, the reference itself
    // is excluded as a candidate.
    if (!processedAssignment.get()) {
      Function function = ObjectUtils.tryCast(scopeHolder, Function.class);
      if (function != null && function.isClosure()) {
        PhpScopeHolder outerScopeHolder = PhpPsiUtil.getParentByCondition(function, PhpScopeHolder.INSTANCE_OF);
        boolean isShortArrow = FunctionImpl.isShortArrowFunction(function);
        StreamEx.of(PhpControlFlowBuilder.getUsedVariables(function, outerScopeHolder)).distinct(PhpNamedElement::getName).findFirst(
          v -> (isShortArrow || v != reference) && PhpLangUtil.equalsVariableNames(v.getName(), variableName))
          .ifPresent(v -> addAssignedClosures(v, res, outerScopeHolder));
      }
    }
  }

  @Nullable
  static PhpReference getReference(PhpPsiElement element) {
    // For a `new` expression, the class reference is returned, so `(new Foo)()` resolves through
    // `Foo`. Any element that is not a PhpReference yields null.
    if (element instanceof NewExpression) {
      return ((NewExpression)element).getClassReference();
    }
    return ObjectUtils.tryCast(element, PhpReference.class);
  }

  /**
   * Removes one ParenthesizedExpression layer through extract and returns other elements
   * unchanged.
   */
  static PhpPsiElement unparenthesize(PhpPsiElement element) {
    if (element instanceof ParenthesizedExpression) {
      return ((ParenthesizedExpression)element).extract();
    }
    return element;
  }

  @Override
  public boolean isReferenceTo(@NotNull PsiElement element) {
    return isReferenceTo(this, element);
  }

  static boolean isReferenceTo(@NotNull PhpReference source, @NotNull PsiElement target) {
    // Only Function and PhpUse elements can be targets. An equal FQN on a Function answers at
    // once, and otherwise the target must be identical to a valid result of multiResolve.
    if (target instanceof Function || target instanceof PhpUse) {
      if (target instanceof Function && PhpLangUtil.equalsFunctionNames(source.getFQN(), ((Function)target).getFQN())) {
        return true;
      }
      ResolveResult[] results = source.multiResolve(false);
      for (ResolveResult result : results) {
        if (result.isValidResult() && result.getElement() == target) {
          return true;
        }
      }
    }
    return false;
  }

  @Override
  public @Nullable String getFQN() {
    return getFunctionReferenceFqn(this);
  }

  @NotNull
  static String getFunctionReferenceFqn(PhpReference reference) {
    // The FQN comes from the definition only when exactly one local target exists. With zero or
    // several targets, it is computed from the reference text by getFqn.
    Collection<? extends PhpNamedElement> firstResolve = reference.resolveLocal();
    if (firstResolve.size() == 1) {
      return ContainerUtil.getFirstItem(firstResolve).getFQN();
    }

    return getFqn(reference);
  }

  @Nullable
  public static Function resolveFunction(PhpReference reference) {
    // Returns the first resolved element that is a Function, or null when no result is one.
    return StreamEx.of(reference.multiResolve(false))
      .map(rr -> rr.getElement())
      .select(Function.class)
      .findFirst()
      .orElse(null);
  }
}
