/*
 * Flags method calls and callable method references whose name resolves to no declaration. Calls
 * are not flagged when the receiver type is unresolved, when a string receiver is guarded by
 * class_exists, when the receiver may be a Pest expectation, or when data-flow analysis proves the
 * method exists. Each reference goes through processPhpReference, which asks findDfaReachability
 * for a verdict. findDfaReachability runs a method_exists/is_callable analyzer backwards from the
 * receiver's control-flow instruction through performReachingDefinition, then falls back to
 * PHPUnit mock-builder method lists. The verdict (DEFINED, UNDEFINED, MIGHT_BE_DEFINED) and any
 * magic __call/__callStatic lookup choose between a normal and a weak warning.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInsight.PsiEquivalenceUtil;
import com.intellij.codeInspection.InspectionManager;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpAccessVariableInstructionImpl;
import com.jetbrains.php.codeInsight.dataFlow.reachingDefinition.PhpDFAUtil;
import com.jetbrains.php.codeInsight.dataFlow.reachingDefinition.PhpReachingDefinitionDFAnalyzer;
import com.jetbrains.php.codeInsight.dataFlow.type.PhpTypeConditionDFAnalyzer;
import com.jetbrains.php.lang.PhpCallbackReferenceBase;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.PhpUnitMockMethodReferenceContributor;
import com.jetbrains.php.lang.inspections.phpunit.AssertType;
import com.jetbrains.php.lang.inspections.phpunit.PhpUnitAssertUtil;
import com.jetbrains.php.lang.inspections.phpunit.PhpUnitDeprecatedCallsIn10VersionInspection;
import com.jetbrains.php.lang.inspections.quickfix.PhpAddMethodDeclarationQuickFix;
import com.jetbrains.php.lang.inspections.quickfix.PhpAddMethodTagQuickFix;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpCallableMethod;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.impl.ArrayCreationExpressionImpl;
import com.jetbrains.php.lang.psi.elements.impl.MemberReferenceImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpUnitMockBuilderTP;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.phpunit.PhpUnitUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpUndefinedMethodInspection extends PhpUndefinedMemberInspection {
  /**
   * A receiver whose type intersects this one is never reported; processPhpReference returns
   * before any data-flow or resolve work.
   */
  private static final @NotNull PhpType PEST_EXPECTATION = PhpType.from("\\Pest\\Expectation");

  @Override
  public @NotNull PsiElementVisitor buildVisitor(final @NotNull ProblemsHolder holder, final boolean isOnTheFly) {
    // Plain method calls and callable method references both reach processPhpReference with their
    // receiver expression and static flag, so one code path handles both forms.
    return new PhpElementVisitor() {

      @Override
      public void visitPhpMethodReference(MethodReference reference) {
        processPhpReference(reference, reference.getClassReference(), reference.isStatic());
      }

      @Override
      public void visitPhpCallableMethod(PhpCallableMethod reference) {
        processPhpReference(reference, reference.getClassReference(), reference.isStatic());
      }

      // Cheap structural exits run first, before data-flow analysis and multiResolve: no name
      // node, no receiver, an over-deep call chain, or a receiver that itself resolves to nothing.
      private void processPhpReference(@NotNull PhpReference reference, @Nullable PhpExpression classReference, boolean isStatic) {
        ASTNode nameNode = reference.getNameNode();
        if (nameNode == null) {
          return;
        }
        if (classReference == null) {
          return;
        }
        PsiElement psi = nameNode.getPsi();
        if (MemberReferenceImpl.chainIsTooDeep(classReference)) {
          return;
        }
        // When the receiver reference resolves to no declaration, returning here keeps the method
        // call on it from also being reported by this inspection.
        if (classReference instanceof PhpReference && PhpUndefinedFieldInspection.noResolvedDeclarationExists((PhpReference)classReference)) {
          return;
        }
        final Project project = reference.getProject();
        final PhpType type = classReference.getGlobalType();
        // isWarnOnMixed and DOWNGRADE_SEVERITY are inherited settings; with mixed warnings off, an
        // unresolved receiver type silences the check.
        if (!isWarnOnMixed() && isUnresolvedType(project, classReference, type)) return;

        // special case for string classNames defined via class_exists
        if (!isWarnOnMixed() && stringDefinedViaClassExists(classReference, type)) return;

        if (PhpType.intersects(PEST_EXPECTATION, type)) return;

        // Data flow runs before resolving; a DEFINED verdict (a guard on every path, or a
        // mock-builder method) ends the check with no report.
        final Reachability reachability = findDfaReachability(reference, classReference);
        if (reachability == Reachability.DEFINED) {
          return;
        }

        PhpIndex index = PhpIndex.getInstance(project);
        // Only a reference with zero resolve results is reported; any candidate, even a non-exact
        // one, suppresses the problem.
        ResolveResult[] psiElements = reference.multiResolve(false);
        if (psiElements.length == 0) {
          boolean hasMagic = false;
          // The magic-method search only runs when downgrading is enabled. If the type has no
          // __call/__callStatic, it falls back to traits that have the magic method in all their
          // usages.
          if (DOWNGRADE_SEVERITY) {
            String magicMethod = isStatic ? "__callStatic" : "__call";
            hasMagic = PhpCodeInsightUtil.hasMagicMethod(type, index, magicMethod);
            if (!hasMagic) {
              hasMagic = PhpUndefinedFieldInspection.isTraitWithMagicMethodsInAllUsages(type, index, magicMethod);
            }
          }

          // psi comes from the non-null name node checked at the top, so it is expected to be
          // present here.
          assert psi != null;
          holder.registerProblem(createDescriptor(psi, reference, reachability, type, hasMagic));
        }
      }

      private ProblemDescriptor createDescriptor(@NotNull PsiElement nameIdentifier,
                                                 final PhpReference methodReference,
                                                 final Reachability reachability,
                                                 final PhpType type, boolean hasMagic) {
        // Fixes stay empty in batch runs and in read-only files, because isQuickFixApplicable
        // requires both on-the-fly mode and a writable file.
        LocalQuickFix[] fixes = LocalQuickFix.EMPTY_ARRAY;
        if (isQuickFixApplicable(nameIdentifier, isOnTheFly)) {
          // A callable method reference that is not a MethodReference gets no add-method fixes,
          // only the rename fix appended to the empty array.
          final LocalQuickFix[] baseFixes =
              methodReference instanceof MethodReference ? getBaseFixes(methodReference) : fixes;
          fixes = PhpRenameWrongReferenceQuickFix.appendQuickFix(methodReference, baseFixes);
          if (methodReference instanceof MethodReference) {
            fixes = appendPhpUnit10RemovedAssertionFixes((MethodReference) methodReference, fixes);
          }
        }
        // The choice value selects the bundle message variant: 1 for MIGHT_BE_DEFINED, 0 for
        // UNDEFINED. DEFINED never reaches here, because processPhpReference returns on it.
        int reachabilityChoice = (reachability == Reachability.MIGHT_BE_DEFINED) ? 1 : 0;
        // Only the on-the-fly message names the receiver type, written relative to the reference's
        // namespace.
        String template = isOnTheFly ?
                               PhpBundle.message("method.is.undefined.in.class", type.toStringRelativized(methodReference.getNamespaceName()),
                                                 reachabilityChoice)
                               : PhpBundle.message("method.is.undefined", reachabilityChoice);

        // Either a magic method found while downgrading is on, or a guard that covers only some
        // paths, lowers the problem to a weak warning.
        ProblemHighlightType highlightType =  (DOWNGRADE_SEVERITY && hasMagic) || reachability == Reachability.MIGHT_BE_DEFINED
                                ? ProblemHighlightType.WEAK_WARNING : ProblemHighlightType.GENERIC_ERROR_OR_WARNING;
        return InspectionManager.getInstance(nameIdentifier.getProject()).createProblemDescriptor(
          nameIdentifier, template, isOnTheFly, fixes, highlightType);
      }

      // The @method tag fix is always offered. The real declaration fix is placed ahead of it only
      // when PhpAddMethodDeclarationQuickFix accepts the reference.
      private static LocalQuickFix[] getBaseFixes(PhpReference methodReference) {
        return PhpAddMethodDeclarationQuickFix.INSTANCE.isApplicable(methodReference)
               ? new LocalQuickFix[] {PhpAddMethodDeclarationQuickFix.INSTANCE, PhpAddMethodTagQuickFix.INSTANCE}
               : new LocalQuickFix[] {PhpAddMethodTagQuickFix.INSTANCE};
      }
    };
  }

  /**
   * Summary of the reaching-definition search: DEFINED when only defining guards are found,
   * MIGHT_BE_DEFINED when both defining and undefining outcomes occur, UNDEFINED otherwise.
   */
  public enum Reachability {DEFINED, UNDEFINED, MIGHT_BE_DEFINED}

  /**
   * With no receiver, or with parent:: as receiver, the control-flow instruction is taken from the
   * reference itself. Otherwise it is the access instruction of the receiver expression.
   */
  public static @NotNull Reachability findDfaReachability(@NotNull PhpReference reference, @Nullable PhpExpression classReference) {
    PhpInstruction instruction = classReference == null || PhpLangUtil.isParentReference(classReference) ?
                        PhpUndefinedFunctionInspection.getInstruction(reference) :
                        PhpControlFlowUtil.getAccessInstruction(classReference, PhpAccessInstruction.class);
    return findDfaReachability(classReference, reference.getName(), instruction);
  }

  /**
   * A receiver that is not a PhpExpression, null included, yields MIGHT_BE_DEFINED, which only
   * weakens the warning. A null method name yields UNDEFINED. The mock-builder fallback applies
   * only when the instruction is a variable access, because tryCast gives null otherwise.
   */
  public static Reachability findDfaReachability(@Nullable PsiElement classReference, String methodName, @Nullable PhpInstruction instruction) {
    if (!(classReference instanceof PhpExpression)) {
      return Reachability.MIGHT_BE_DEFINED;
    }
    if (methodName != null) {
      var res = performReachingDefinition(new PhpMethodExistsReachingDFAnalyzer((PhpExpression)classReference, methodName), instruction);
      if (res != Reachability.DEFINED) {
        PhpAccessVariableInstruction varInstruction = ObjectUtils.tryCast(instruction, PhpAccessVariableInstruction.class);
        if (findMethodsFromPhpUnitMockBuilder(varInstruction).contains(methodName)) {
          return Reachability.DEFINED;
        }
      }
      return res;
    }
    return Reachability.UNDEFINED;
  }

  /** heuristics when class name for DFA reachability check is specified with class_exists **/
  public static boolean stringDefinedViaClassExists(@NotNull PhpExpression classReference, @NotNull PhpType classReferenceGlobalType) {
    if (classReferenceGlobalType.equals(PhpType.STRING)) {
        PhpAccessInstruction instruction = PhpControlFlowUtil.getAccessInstruction(classReference, PhpAccessInstruction.class);
        if (instruction != null &&
            performReachingDefinition(new PhpClassExistsDFAnalyzer(classReference), instruction) == Reachability.DEFINED) {
          return true;
        }
      }
    return false;
  }

  /**
   * Walks earlier accesses of the same variable, only inside a test class. For each access whose
   * assigned value is a method call, it collects method names that string literals in that call
   * reference as mocked builder methods. The names are kept only when the call's receiver is a
   * mock builder. An empty set means nothing was found.
   */
  public static Collection<String> findMethodsFromPhpUnitMockBuilder(final @Nullable PhpAccessVariableInstruction instruction) {
    Collection<String> res = new HashSet<>();
    if (instruction != null && PhpUnitAssertUtil.isInsideTestClass(instruction.getAnchor())) {
      PhpControlFlowUtil.processPreviousVariableAccesses(instruction, false, new PhpInstructionProcessor() {
        @Override
        public boolean processAccessVariableInstruction(PhpAccessVariableInstruction i) {
          // The cast assumes every access instruction produced here is the Impl class that can
          // report its assigned value.
          PsiElement assignedValue = ((PhpAccessVariableInstructionImpl)i).getAssignedValue();
          if (assignedValue instanceof MethodReference) {
            List<String> phpUnitReferences = StreamEx.of(PsiTreeUtil.findChildrenOfType(assignedValue, StringLiteralExpression.class))
              .flatMap(s -> Arrays.stream(s.getReferences()))
              .select(PhpUnitMockMethodReferenceContributor.PhpUnitMockedMethodInBuilderReference.class)
              .map(PhpCallbackReferenceBase.PhpClassMemberCallbackReferenceBase::getClassMemberName)
              .toList();

            if (!phpUnitReferences.isEmpty()) {
              PhpType classReferenceType = PhpType.from(((MethodReference)assignedValue).getClassReference());

              Project project = assignedValue.getProject();
              // The builder is recognized either from raw type signatures (isBuilderType) or from
              // the project-resolved global type (isMockBuilder).
              if (ContainerUtil.exists(classReferenceType.getTypes(), typeName -> PhpUnitMockBuilderTP.isBuilderType(typeName))
                  || PhpUnitMockMethodReferenceContributor.isMockBuilder(project, classReferenceType.global(project))) {
                res.addAll(phpUnitReferences);
              }
            }
          }
          // Reads let the walk continue to earlier accesses; a write returns false, so the search
          // along that path stops at the nearest assignment.
          return !i.getAccess().isWrite();
        }
      });
    }
    return res;
  }

  /** simplified special case of {@link PhpEntityDefinedViaFunctionCallDFAnalyzer} for method_exists */
  public static class PhpMethodExistsReachingDFAnalyzer extends PhpEntityDefinedViaFunctionCallDFAnalyzer {
    /**
     * Reacts to method_exists(receiver, 'name') through the base class, and also to
     * is_callable([receiver, 'name']) when the base produced nothing.
     */
    private static final String METHOD_EXISTS = "method_exists";

    public PhpMethodExistsReachingDFAnalyzer(@NotNull PhpExpression classReference, @Nullable String methodName) {
      super(classReference, methodName);
    }

    @Override
    protected @NotNull String getDefiningFunctionName() {
      return METHOD_EXISTS;
    }

    @Override
    public @NotNull PhpReachingDefinitionDFAnalyzer.Result performDFA(@Nullable PsiElement condition, boolean result) {
      PhpReachingDefinitionDFAnalyzer.Result dfa = super.performDFA(condition, result);
      // EMPTY means the condition was not a matching method_exists call, so the is_callable form
      // is tried only in that case.
      if (dfa == PhpReachingDefinitionDFAnalyzer.Result.EMPTY) {
        PhpReachingDefinitionDFAnalyzer.Result isCallableCheckResult = isDefinedWithIsCallable(condition, result);
        if (isCallableCheckResult != null) {
          return isCallableCheckResult;
        }
      }
      return dfa;
    }

    /**
     * Returns null for any non-matching shape, so performDFA keeps the base EMPTY result. For
     * example, `if (is_callable([$obj, 'run'])) $obj->run();` matches with 'run', and the true
     * branch marks the method defined.
     */
    private PhpReachingDefinitionDFAnalyzer.@Nullable Result isDefinedWithIsCallable(@Nullable PsiElement condition, boolean result) {
      if (!(condition instanceof FunctionReference)) {
        return null;
      }
      FunctionReference functionReference = (FunctionReference)condition;
      if (PhpLangUtil.equalsFunctionNames("is_callable", functionReference.getName())) {
        ArrayCreationExpression arrayCallable = ObjectUtils.tryCast(functionReference.getParameter(0), ArrayCreationExpression.class);
        if (arrayCallable == null) return null;

        // Each array element's first PSI child is its value. Exactly two entries with a non-null
        // first entry are required, so [$obj] or [$obj, 'a', 'b'] is ignored.
        List<PhpPsiElement> arguments = ContainerUtil.map(ArrayCreationExpressionImpl.children(arrayCallable), e -> e.getFirstPsiChild());
        if (arguments.size() != 2 || arguments.get(0) == null) return null;

        // Receivers are compared structurally, so $obj in the condition matches $obj at the call,
        // but a different variable does not.
        if (!PsiEquivalenceUtil.areElementsEquivalent(myClassReference, arguments.get(0))) {
          return null;
        }

        StringLiteralExpression methodNameStringLiteral = ObjectUtils.tryCast(arguments.get(1), StringLiteralExpression.class);
        // Only a literal method name is accepted; a variable or concatenation as the second
        // element gives no verdict.
        if (methodNameStringLiteral == null) return null;

        PhpReachingDefinitionDFAnalyzer.Result isCallableCheckResult =
          createResult(methodNameStringLiteral.getContents(), result);
        if (isCallableCheckResult != null) {
          return isCallableCheckResult;
        }
      }
      return null;
    }
  }

  /** heuristics when class name for DFA reachability check is specified with class_exists **/
  public static class PhpClassExistsDFAnalyzer extends PhpReachingDefinitionDFAnalyzer {

    /**
     * The string-typed receiver expression that a class_exists argument must be equivalent to.
     */
    private final PhpExpression myClassReference;

    public PhpClassExistsDFAnalyzer(PhpExpression classReference) {
      myClassReference = classReference;
    }

    @Override
    public @NotNull PhpReachingDefinitionDFAnalyzer.Result performDFA(@Nullable PsiElement condition, boolean result) {
      // Method calls named class_exists are excluded; only a function call whose first argument is
      // equivalent to the receiver decides the branch. Anything else is left to the base analyzer.
      if (condition instanceof FunctionReference && (!(condition instanceof MethodReference))) {
        FunctionReference functionReference = (FunctionReference)condition;
        if (PhpLangUtil.equalsFunctionNames("class_exists", functionReference.getName())) {
          PsiElement argument = functionReference.getParameter(0);
          if (argument != null && PsiEquivalenceUtil.areElementsEquivalent(myClassReference, argument)) {
            // The branch flag becomes the verdict: the true branch of class_exists marks defined,
            // the false branch marks undefined.
            return PhpUndefinedMethodInspection.createResult(result);
          }
        }
      }
      return super.performDFA(condition, result);
    }
  }

  public abstract static class PhpEntityDefinedViaFunctionCallDFAnalyzer extends PhpReachingDefinitionDFAnalyzer {

    /**
     * The receiver at the call site; a guard's first argument must refer to it in one of the ways
     * classReferenceIsReferencedInCondition accepts.
     */
    protected final PhpExpression myClassReference;
    /**
     * Null means any name passed to the guard function counts as a match in createResult.
     */
    protected final String myEntityName; // e.g. method name

    public PhpEntityDefinedViaFunctionCallDFAnalyzer(@NotNull PhpExpression classReference, @Nullable String entityName) {
      myClassReference = classReference;
      myEntityName = entityName;
    }

    @Override
    public @NotNull PhpReachingDefinitionDFAnalyzer.Result performDFA(@Nullable PsiElement condition, boolean result) {
      // Needs at least two arguments: the first must refer to the receiver, and the second is
      // turned into a name string and compared by createResult. When no verdict results, the base
      // analyzer decides.
      if (condition instanceof FunctionReference && (!(condition instanceof MethodReference))) {
        FunctionReference functionReference = (FunctionReference)condition;
        if (PhpLangUtil.equalsFunctionNames(getDefiningFunctionName(), functionReference.getName())) {
          PsiElement[] parameters = functionReference.getParameters();
          if (parameters.length > 1 && classReferenceIsReferencedInCondition(parameters[0])) {
            PsiElement method = parameters[1];
            String methodName = PhpCodeInsightUtil.toString(method, false);
            PhpReachingDefinitionDFAnalyzer.Result dfaResult = createResult(methodName, result);
            if (dfaResult != null) {
              return dfaResult;
            }
          }
        }
      }
      return super.performDFA(condition, result);
    }

    /**
     * A guard argument refers to the receiver in one of four ways: a class-name string whose FQN
     * is among the receiver's global types; a Foo::class constant whose class type intersects the
     * receiver type; get_parent_class($this) when the receiver is parent; or text equal under
     * variable-name comparison.
     */
    private boolean classReferenceIsReferencedInCondition(PsiElement classReferenceInCondition) {
      Project project = classReferenceInCondition.getProject();

      if (classReferenceInCondition instanceof StringLiteralExpression) {
        String fqn = PhpTypeConditionDFAnalyzer.getClassFqnFromContent((StringLiteralExpression)classReferenceInCondition);
        return myClassReference.getGlobalType().getTypes().contains(fqn);
      }

      if (classReferenceInCondition instanceof ClassConstantReference &&
          PhpLangUtil.equalsClassConstantNames(((ClassConstantReference)classReferenceInCondition).getName(), "class")) {
        PhpExpression classReference = ((ClassConstantReference)classReferenceInCondition).getClassReference();
        return classReference != null && PhpType.intersectsGlobal(project, myClassReference.getType(), classReference.getType());
      }

      if (PhpLangUtil.isParentReference(myClassReference) &&
          classReferenceInCondition instanceof FunctionReference &&
          PhpLangUtil.isThisReference(((FunctionReference)classReferenceInCondition).getParameter(0)) &&
          PhpCodeInsightUtil.isGlobalFunctionCallWithName(((FunctionReference)classReferenceInCondition), "get_parent_class")) {
          return true;
      }

      // Text comparison is the fallback, so `method_exists($obj, 'x')` guards `$obj->x()` even
      // without any type information.
      return PhpLangUtil.equalsVariableNames(myClassReference.getText(), classReferenceInCondition.getText());
    }

    protected abstract @NotNull String getDefiningFunctionName();

    /**
     * Gives a verdict only when the guarded name equals the entity name under method-name
     * comparison, or when no entity name was set. Null tells performDFA to defer to its
     * superclass.
     */
    protected PhpReachingDefinitionDFAnalyzer.@Nullable Result createResult(String methodNameInsideMethodExists, boolean result) {
      if (myEntityName == null || PhpLangUtil.equalsMethodNames(methodNameInsideMethodExists, myEntityName)) {
        return PhpUndefinedMethodInspection.createResult(result);
      }
      return null;
    }
  }

  /**
   * Combines the two flags collected by the reachability search. Both set gives MIGHT_BE_DEFINED,
   * only defined gives DEFINED, and only undefined or neither gives UNDEFINED. With no
   * instruction, the answer is UNDEFINED without any search.
   */
  public static Reachability performReachingDefinition(PhpReachingDefinitionDFAnalyzer analyzer, @Nullable PhpInstruction instruction) {
    if (instruction != null) {
      Ref<Boolean> canBeDefined = Ref.create(false);
      Ref<Boolean> canBeUndefined = Ref.create(false);
      PhpDFAUtil.performReachingDefinition(instruction, canBeDefined, canBeUndefined, analyzer);
      if (canBeDefined.get() && canBeUndefined.get()) {
        return Reachability.MIGHT_BE_DEFINED;
      }
      return canBeDefined.get() ? Reachability.DEFINED : Reachability.UNDEFINED;
    }
    return Reachability.UNDEFINED;
  }

  /**
   * Exactly one flag is set: defined for the branch where the guard held, undefined for the other.
   */
  private static @NotNull PhpReachingDefinitionDFAnalyzer.Result createResult(boolean result) {
    PhpReachingDefinitionDFAnalyzer.Result dfaResult = new PhpReachingDefinitionDFAnalyzer.Result();
    if (result) {
      dfaResult.setDefined(true);
    }
    else {
      dfaResult.setUndefined(true);
    }
    return dfaResult;
  }

  private static boolean isQuickFixApplicable(@NotNull PsiElement element, boolean isOnTheFly) {
    return isOnTheFly && element.getContainingFile().isWritable();
  }

  /**
   * Looks up the assert call's replacement name from the PHPUnit 10 deprecation inspection. The
   * replace fix is added only when the receiver's class is a test class that really declares that
   * method; otherwise fixes are returned unchanged.
   */
  private static LocalQuickFix[] appendPhpUnit10RemovedAssertionFixes(MethodReference methodReference, LocalQuickFix[] fixes) {
    String newMethodName =
      PhpUnitDeprecatedCallsIn10VersionInspection.getNewMethodName(AssertType.getAssertType(methodReference));
    if (newMethodName != null && isTestClassWithExistingMethodByName(methodReference.getClassReference(), newMethodName)) {
      return ArrayUtil.append(fixes, new PhpUnitDeprecatedCallsIn10VersionInspection.PhpUnitReplaceWithExistingMethodQuickFix(newMethodName));
    }
    return fixes;
  }

  /**
   * Every FQN of the receiver's global type is looked up in the index. One class that extends the
   * root test class and declares the method is enough.
   */
  private static boolean isTestClassWithExistingMethodByName(@Nullable PhpExpression classReference, String newMethodName) {
    if (classReference == null) {
      return false;
    }
    PhpIndex index = PhpIndex.getInstance(classReference.getProject());
    return classReference.getGlobalType().getTypes().stream()
      .flatMap(fqn -> index.getAnyByFQN(fqn).stream())
      .anyMatch(c -> PhpUnitUtil.extendsRootTestClass(c) && c.findMethodByName(newMethodName) != null);
  }
}
