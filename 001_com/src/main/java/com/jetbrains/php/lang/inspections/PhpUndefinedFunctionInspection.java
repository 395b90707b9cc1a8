/*
 * Reports PHP function calls and first-class callables whose name resolves to nothing, and offers
 * fixes that declare the missing function or turn the call into a method call. The visitor sends
 * both kinds of reference to processPhpFunctionReference. That method asks the shared
 * reaching-definitions analyzer whether a definition can reach the call. If none can, it registers
 * the first message with fixes. If one can but the call may also run without it, it registers the
 * second message with no fixes. getFixes chooses the fixes from the reference's qualifier and its
 * enclosing class, and the two nested fix classes make the edits.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInsight.CodeInsightUtilCore;
import com.intellij.codeInsight.intention.PriorityAction;
import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo;
import com.intellij.codeInsight.intention.preview.IntentionPreviewUtils;
import com.intellij.codeInsight.template.Template;
import com.intellij.codeInsight.template.TemplateEditingAdapter;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.util.InspectionMessage;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiPolyVariantReference;
import com.intellij.psi.ResolveResult;
import com.intellij.util.ArrayUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.codeInsight.dataFlow.reachingDefinition.PhpDFAUtil;
import com.jetbrains.php.codeInsight.dataFlow.reachingDefinition.PhpReachingDefinitionsDFAnalyzer;
import com.jetbrains.php.lang.inspections.quickfix.PhpAddFieldDeclarationQuickFix;
import com.jetbrains.php.lang.inspections.quickfix.PhpAddMethodDeclarationQuickFix;
import com.jetbrains.php.lang.inspections.quickfix.PhpImportFunctionQuickFix;
import com.jetbrains.php.lang.inspections.quickfix.PhpParameterInfo;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpCallableFunction;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.refactoring.extractMethod.PhpExtractMethodHandler;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpUndefinedFunctionInspection extends PhpInspection {
  public static final String FUNCTION_EXISTS = "function_exists";
  /**
   * A single static analyzer built with the function_exists name; isDfaReachable and
   * processPhpFunctionReference both use it, so they answer reachability with the same analysis.
   */
  public static final PhpReachingDefinitionsDFAnalyzer DF_ANALYZER = new PhpFqnSimpleFunctionDefinedDfaAnalyzer(FUNCTION_EXISTS);

  @Override
  public @NotNull PsiElementVisitor buildVisitor(final @NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpFunctionCall(FunctionReference reference) {
        processPhpFunctionReference(reference, holder);
      }

      @Override
      public void visitPhpCallableFunction(PhpCallableFunction reference) {
        processPhpFunctionReference(reference, holder);
      }
    };
  }

  @Nullable
  public static Boolean isDfaReachable(PhpReference reference) {
    return PhpDFAUtil.isDfaReachable(reference, DF_ANALYZER);
  }

  private static void processPhpFunctionReference(@NotNull PhpReference reference, @NotNull ProblemsHolder holder) {
    final String name = reference.getName();
    // A blank or whitespace-only name never produces a problem.
    if (StringUtil.isEmptyOrSpaces(name)) return;

    final ASTNode nameNode = reference.getNameNode();
    // The name node is the element that gets highlighted, so without it nothing can be reported.
    if (nameNode == null) return;

    // resolve all elements and make a marker
    ResolveResult[] results = ((PsiPolyVariantReference)reference.getReference()).multiResolve(false);
    // Only references with zero resolve results go on to the data-flow check; any candidate at
    // all, even an ambiguous one, means no problem.
    if (results.length == 0) {
      Ref<Boolean> canBeDefined = Ref.create(false);
      Ref<Boolean> canBeUndefined = Ref.create(false);
      // Both flags start false and are set only by the analysis for the reference's FQN, so if it
      // sets neither, the call counts as undefined.
      PhpDFAUtil.processDfaReachability(reference, canBeDefined, canBeUndefined, reference.getFQN(), DF_ANALYZER);
      if (!canBeDefined.get()) {
        // No reaching definition: the name is reported with the full fix list from getFixes.
        holder.registerProblem(nameNode.getPsi(), getPROBLEM_1(), getFixes(nameNode, reference));
      }
      else if (canBeUndefined.get()) {
        // Defined on some paths and possibly undefined on others: reported with the second message
        // and no fixes.
        holder.registerProblem(nameNode.getPsi(), getPROBLEM_2());
      }
    }
  }

  /**
   * Builds the fix list in a fixed order: the import fix (only if it applies to the name), then
   * whatever PhpRenameWrongReferenceQuickFix appends, then, for unqualified names only, the
   * add-function fix and at most one method fix.
   */
  private static LocalQuickFix[] getFixes(ASTNode nameNode, PhpReference reference) {
    LocalQuickFix[] fixes = PhpImportFunctionQuickFix.INSTANCE.isApplicable(nameNode.getPsi())
                            ? new LocalQuickFix[]{PhpImportFunctionQuickFix.INSTANCE}
                            : LocalQuickFix.EMPTY_ARRAY;
    fixes = PhpRenameWrongReferenceQuickFix.appendQuickFix(reference, fixes);
    PhpClass clazz = PhpPsiUtil.getParentOfClass(reference, PhpClass.class);
    if (!PhpCodeInsightUtil.hasQualifier(reference)) {
      fixes = ArrayUtil.append(fixes, PhpAddFunctionDeclarationQuickFix.INSTANCE);
      // Method fixes need a named, non-anonymous enclosing class and a plain call; first-class
      // callables never get them.
      if (clazz != null && !clazz.isAnonymous() && reference instanceof FunctionReference) {
        boolean isStaticContext = PhpAddMethodFromFunctionCallQuickFix.isStaticContext(reference);
        Collection<Method> methods = clazz.findMethodsByName(reference.getName());
        // With no method of that name, or only private ones (for example a class holding just a
        // private foo()), the fix both rewrites the call and declares a method.
        if (methods.isEmpty() || ContainerUtil.and(methods, method -> method.getAccess().isPrivate())) {
          return ArrayUtil.append(fixes, PhpAddMethodFromFunctionCallQuickFix.INSTANCE);
        }
        else if (methods.stream().anyMatch(m -> !m.getAccess().isPrivate() && (m.isStatic() || !isStaticContext))) {
          return ArrayUtil.append(fixes, PhpAddMethodFromFunctionCallQuickFix.METHOD_CALL_INSTANCE);
        }
      }
    }
    return fixes;
  }

  @InspectionMessage
  private static String getPROBLEM_1() {
    return PhpBundle.message("inspection.undefined.function.problem1");
  }

  @InspectionMessage
  private static String getPROBLEM_2() {
    return PhpBundle.message("inspection.undefined.function.problem2");
  }

  @Nullable
  public static PhpInstruction getInstruction(PhpReference reference) {
    if (reference instanceof FunctionReference) {
      return PhpControlFlowUtil.getCallInstruction((FunctionReference)reference);
    }
    if (reference instanceof PhpCallableFunction) {
      return PhpControlFlowUtil.getFirstClassCallableInstruction((PhpCallableFunction)reference);
    }
    return PhpUndefinedClassInspection.findNearestInstruction(reference);
  }

  /**
   * Declares a new global-level function named after the unresolved reference, with parameters
   * derived from the call's arguments.
   */
  private static class PhpAddFunctionDeclarationQuickFix implements LocalQuickFix {
    private static final PhpAddFunctionDeclarationQuickFix INSTANCE = new PhpAddFunctionDeclarationQuickFix();

    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("quickfix.undefined.function.add.function");
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      final PsiElement nameIdentifier = descriptor.getPsiElement();

      final PhpReference reference = PhpPsiUtil.getParentOfClass(nameIdentifier, PhpReference.class);
      assert reference != null;
      // Parameter infos are reused twice: once to build the signature text and once for the
      // template that lets the user edit the parameters.
      Collection<PhpParameterInfo> parameterInfos = PhpAddMethodDeclarationQuickFix.getParametersInfos(reference);
      final String parameterList = PhpAddMethodDeclarationQuickFix.makeParameterList(project, parameterInfos, reference, false, true);
      // Builds text such as "function foo" + parameter list + "{}" and parses it into a Function
      // element.
      final Function function = PhpPsiElementFactory.createFunction(project, "function " + nameIdentifier.getText() + parameterList + "{}");
      // The declaration goes into the nearest enclosing scope that is not a class, a method or a
      // closure, so the call inside a method still gets a standalone function rather than a nested
      // one.
      PsiElement functionDeclaration = PhpExtractMethodHandler.insertDefinition(getNearestNonClassScopeHolder(reference), reference, function);

      // The preview shows only the inserted declaration; the template and the body setup run only
      // on the real file.
      if (!IntentionPreviewUtils.isPreviewElement(nameIdentifier)) {
        // Finishes pending PSI postprocessing and re-fetches the declaration, because the template
        // must run on the element as it exists after formatting.
        Function el = (Function)CodeInsightUtilCore.forcePsiPostprocessAndRestoreElement(functionDeclaration);
        PhpAddFieldDeclarationQuickFix.runTemplate(el, PhpAddMethodDeclarationQuickFix.createTemplate(el, el, parameterInfos),
                                                   new TemplateEditingAdapter() {
                                                     @Override
                                                     public void templateFinished(@NotNull Template template, boolean brokenOff) {
                                                       if (!brokenOff) {
                                                         // do not trigger method body creation on Esc
                                                         PhpCodeEditUtil.setupMethodBody(project);
                                                       }
                                                     }
                                                   });
      }
    }

    /**
     * Walks up from the element itself, and a plain non-closure function also qualifies; the cast
     * assumes some ancestor always matches.
     */
    private static PhpScopeHolder getNearestNonClassScopeHolder(PsiElement element) {
      //noinspection ConstantConditions
      return (PhpScopeHolder)PhpPsiUtil.getParentByCondition(element, true,
                                             e -> e instanceof PhpScopeHolder && (!(e instanceof Function) || !((Function)e).isClosure()) &&
                                                  !(e instanceof Method) && !(e instanceof PhpClass));
    }
  }

  /**
   * Turns a plain call inside a class into a call on self:: or $this->; INSTANCE also declares the
   * method through the parent fix, while METHOD_CALL_INSTANCE only rewrites the call.
   */
  private static class PhpAddMethodFromFunctionCallQuickFix extends PhpAddMethodDeclarationQuickFix implements PriorityAction {
    public static final PhpAddMethodFromFunctionCallQuickFix INSTANCE = new PhpAddMethodFromFunctionCallQuickFix(true);
    public static final PhpAddMethodFromFunctionCallQuickFix METHOD_CALL_INSTANCE = new PhpAddMethodFromFunctionCallQuickFix(false);
    private final boolean myAddMethodDeclaration;

    private PhpAddMethodFromFunctionCallQuickFix(boolean addMethodDeclaration) {
      myAddMethodDeclaration = addMethodDeclaration;
    }

    @Override
    public @NotNull String getName() {
      // The rewrite-only variant has its own name; the declaring variant keeps the parent's name.
      return !myAddMethodDeclaration ? PhpBundle.message("intention.replace.with.method.call") : super.getName();
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      FunctionReference reference = PhpPsiUtil.getParentOfClass(descriptor.getPsiElement(), FunctionReference.class);
      assert reference != null;
      // Stops without changes if the file cannot be made writable.
      if (!IntentionPreviewUtils.prepareElementForWrite(reference.getContainingFile())) return;
      IntentionPreviewUtils.write(() -> {
        //Replace Function call with corresponding method call
        String methodCallText = getCallPrefix(reference) + reference.getText();

        // For example, foo($x) inside an instance method becomes the text $this->foo($x), which is
        // parsed into a MethodReference and swapped in for the call.
        MethodReference methodRef = PhpPsiElementFactory.createMethodReference(project, methodCallText);
        reference.replace(methodRef);
        // super.applyFix runs after the replacement, so it works from the new method reference
        // when it adds the declaration; in preview, only the rewrite is shown.
        if (myAddMethodDeclaration && !IntentionPreviewUtils.isPreviewElement(reference)) super.applyFix(project, descriptor);
      });
    }

    @Override
    public @NotNull IntentionPreviewInfo generatePreview(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      FunctionReference reference = PhpPsiUtil.getParentOfClass(descriptor.getPsiElement(), FunctionReference.class);
      assert reference != null;
      String methodCallText = getCallPrefix(reference) + reference.getText();

      MethodReference methodRef = PhpPsiElementFactory.createMethodReference(project, methodCallText);
      reference.replace(methodRef);
      return IntentionPreviewInfo.DIFF;
    }

    @Override
    public @NotNull Priority getPriority() {
      // Top priority puts this fix above the others in the fix list.
      return Priority.TOP;
    }

    private static String getCallPrefix(FunctionReference reference) {
      // Inside a static method the prefix is always self::; otherwise it is self:: only when at
      // least one method of that name exists and every one of them is static, and $this-> in all
      // other cases.
      if (isStaticContext(reference)) {
        return "self::";
      }

      PhpClass clazz = PhpPsiUtil.getParentOfClass(reference, PhpClass.class);
      // getFixes offers this fix only inside a class, so a class is expected here.
      assert clazz != null;
      Collection<Method> methods = clazz.findMethodsByName(reference.getName());
      return !methods.isEmpty() && ContainerUtil.and(methods, m -> m.isStatic()) ? "self::" : "$this->";
    }

    private static boolean isStaticContext(PsiElement element) {
      // True only when the nearest enclosing method is static; outside any method it is false.
      Method method = PhpPsiUtil.getParentOfClass(element, Method.class);
      return method != null && method.isStatic();
    }
  }
}
