/*
 * Checks whether a PHP function or method can be inlined and starts the inline refactoring for it.
 * canInlineElement admits declarations, references and their name identifiers. inlineElement
 * resolves the target declarations and, when several resolve, lets the user pick one from a popup
 * whose processor calls invoke. invoke runs validate, which throws PhpRefactoringErrorException
 * carrying one problem it found, then either shows the inline dialog or runs
 * PhpInlineFunctionProcessor directly. validateFunctionContext separately collects visibility
 * problems of members used in the body, as seen from the class around the call site.
 */
package com.jetbrains.php.refactoring.inline.function;

import com.intellij.codeInsight.CodeInsightBundle;
import com.intellij.codeInsight.TargetElementUtil;
import com.intellij.codeInsight.navigation.NavigationUtil;
import com.intellij.ide.util.DefaultPsiElementCellRenderer;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.ScrollType;
import com.intellij.openapi.editor.ex.EditorSettingsExternalizable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.PsiElementProcessor;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlow;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpStatementInstruction;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.phpdoc.PhpMissingDocCommentInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Global;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.PhpCallableFunction;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpReturn;
import com.jetbrains.php.lang.psi.elements.PhpYield;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;
import com.jetbrains.php.refactoring.PhpRefactoringErrorException;
import com.jetbrains.php.refactoring.PhpRefactoringSettings;
import com.jetbrains.php.refactoring.inline.PhpInlineActionHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpInlineFunctionHandler extends PhpInlineActionHandler {
  public static final String REFACTORING_HELP_ID = null;

  @Override
  public boolean canInlineElement(final PsiElement element) {
    // An identifier is admitted only when it is the name token of a function declaration or
    // function reference, such as the caret resting on a function's name.
    if (!(element instanceof Function) && !(element instanceof FunctionReference)) {
      if (PhpPsiUtil.isOfType(element, PhpTokenTypes.IDENTIFIER)) {
        PsiElement parent = element.getParent();
        return parent instanceof Function || parent instanceof FunctionReference;
      }
      else {
        return false;
      }
    }
    return true;
  }

  @Override
  public void inlineElement(final Project project, final Editor editor, final PsiElement element) {
    // The setting is passed as invokeThisOnly and its negation as isDeleteTheDeclaration, so on
    // this path the two flags always differ.
    boolean inlineLocalThis = PhpRefactoringSettings.getInstance().INLINE_LOCAL_THIS;
    inlineElement(project, editor, element, inlineLocalThis, !inlineLocalThis);
  }

  public void inlineElement(Project project, Editor editor, PsiElement element, boolean invokeThisOnly, boolean isDeleteTheDeclaration) {
    // The reference is looked up at the editor caret rather than taken from element, so it may be
    // null or some other kind of reference.
    final PsiReference psiReference = TargetElementUtil.findReference(editor);
    // First-class callable syntax is rejected before any resolution is attempted.
    if (psiReference instanceof PhpCallableFunction) {
      showCannotRefactorError(project, editor, PhpBundle.message("refactoring.inline.function.cannot.inline.first.class.callable.declaration"));
      return;
    }
    // Any non-FunctionReference becomes null here, so the lookup below then depends on element
    // being a declaration or its name identifier.
    final FunctionReference functionReference = ObjectUtils.tryCast(psiReference, FunctionReference.class);
    Function[] declarations = getDeclarationsBySourceElement(element, functionReference);
    if (declarations.length == 0) {
      showCannotRefactorError(project, editor, PhpBundle.message("refactoring.inline.function.cannot.find.function.declaration"));
      return;
    }
    PsiElementProcessor<Function> processor = createProcessor(project, editor, functionReference, invokeThisOnly, isDeleteTheDeclaration);

    // A single candidate runs at once; several candidates need a choice from the user.
    if (declarations.length == 1) {
      processor.execute(declarations[0]);
    }
    else {
      // A popup cannot be answered in unit tests, so the ambiguity is thrown as an error listing
      // the candidates' FQNs, sorted and comma-joined; for example, candidates b and a give "a,b".
      if (ApplicationManager.getApplication().isUnitTestMode()) {
        String fqns = Arrays.stream(declarations).map(d -> d.getFQN()).sorted().collect(Collectors.joining(","));
        throw new RuntimeException(new PhpRefactoringErrorException(fqns));

      }
      showChooser(editor, declarations, processor);
    }
  }

  /**
   * The popup hands the element the user chooses to processor.execute.
   */
  private static void showChooser(Editor editor, Function[] functions, PsiElementProcessor<Function> processor) {
    NavigationUtil.getPsiElementPopup(functions, new DefaultPsiElementCellRenderer(), CodeInsightBundle.message("declaration.navigation.title"), processor).
      showInBestPositionFor(editor);
  }

  @NotNull
  private static PsiElementProcessor<Function> createProcessor(
    Project project,
    Editor editor,
    FunctionReference functionReference,
    boolean invokeThisOnly,
    boolean isDeleteTheDeclaration
  ) {
    // In unit-test mode a refactoring error is rethrown wrapped, so the test fails; otherwise it
    // is shown as an error hint. Returning false asks the caller to stop processing after this
    // element.
    PsiElementProcessor<Function> processor = element -> {
      try {
        invoke(project, editor, functionReference, element, invokeThisOnly, isDeleteTheDeclaration);
      }
      catch (PhpRefactoringErrorException e) {
        if (ApplicationManager.getApplication().isUnitTestMode()) {
          throw new RuntimeException(e);
        }
        showCannotRefactorError(project, editor, e.getMessage());
      }
      return false;
    };
    return processor;
  }

  /**
   * Wraps the message in the platform's standard cannot-refactor text before showing it at the
   * editor.
   */
  private static void showCannotRefactorError(Project project, Editor editor, @NlsSafe final String message) {
    CommonRefactoringUtil.showErrorHint(project, editor, RefactoringBundle.getCannotRefactorMessage(message),
                                        PhpBundle.message("dialog.title.inline.variable"), REFACTORING_HELP_ID);
  }

  /**
   * Tries, in order, the declaration itself, the declaration owning a name identifier, and then
   * every resolve result of the reference that is a Function; other results are dropped, so an
   * empty array means nothing usable resolved.
   */
  private static Function[] getDeclarationsBySourceElement(@NotNull PsiElement element, @Nullable FunctionReference functionReference) {
    if (element instanceof Function) {
      return new Function[]{(Function)element};
    }
    PsiElement parent = element.getParent();
    if (PhpPsiUtil.isOfType(element, PhpTokenTypes.IDENTIFIER) && parent instanceof Function) {
      return new Function[]{(Function)parent};
    }
    // Past the two declaration cases, the outcome rests entirely on resolving the reference found
    // at the caret.
    assert functionReference != null;
    //noinspection Convert2MethodRef
    return StreamEx.of(functionReference.multiResolve(false)).map(r -> r.getElement()).select(Function.class).toArray(Function.class);
  }

  public static void invoke(@NotNull final Project project,
                            @NotNull final Editor editor,
                            @Nullable FunctionReference functionReference,
                            Function function,
                            boolean invokeThisOnly,
                            boolean isDeleteTheDeclaration
  ) throws PhpRefactoringErrorException {
    // Scrolling is skipped in tests because nothing is displayed there.
    if (!ApplicationManager.getApplication().isUnitTestMode()) {
      editor.getScrollingModel().scrollToCaret(ScrollType.MAKE_VISIBLE);
    }
    // Validation runs before the dialog opens, so an invalid target never reaches it; the
    // exception propagates to the caller, such as the catch in createProcessor.
    validate(project, function);

    // Tests always take the direct path, so they run without user interaction; outside tests the
    // user's show-dialog setting decides.
    if (!ApplicationManager.getApplication().isUnitTestMode() && EditorSettingsExternalizable.getInstance().isShowInlineLocalDialog()) {
      PhpInlineFunctionDialog dialog = new PhpInlineFunctionDialog(project, editor, function, functionReference);
      dialog.show();
    }
    else {
      new PhpInlineFunctionProcessor(project, function, functionReference, invokeThisOnly, isDeleteTheDeclaration).run();
    }
  }

  /**
   * Checks run in a fixed order: a body must exist, the file must be in project content, a method
   * must not be a constructor, a magic method or overridden, and then the body itself is examined;
   * the first failing check throws.
   */
  public static void validate(@NotNull final Project project, Function function) throws PhpRefactoringErrorException {
    GroupStatement groupStatement = PhpPsiUtil.getChildByCondition(function, GroupStatement.INSTANCEOF);
    // A declaration without a braced body has no GroupStatement child and cannot be inlined.
    if (groupStatement == null) {
      throw new PhpRefactoringErrorException(PhpBundle.message("refactoring.inline.function.cannot.parse.function.body"));
    }

    PsiFile containingFile = function.getContainingFile();
    if (containingFile != null) {
      VirtualFile virtualFile = containingFile.getVirtualFile();
      // Files outside the project's content roots, such as library sources, are rejected; a file
      // with no virtual file skips this check.
      if (virtualFile != null && !ProjectRootManager.getInstance(project).getFileIndex().isInContent(virtualFile)) {
        throw new PhpRefactoringErrorException(PhpBundle.message("refactoring.inline.function.cannot.inline.library.function"));
      }
    }
    if (function instanceof Method) {
      if (PhpMissingDocCommentInspection.isConstructor(function)) {
        throw new PhpRefactoringErrorException(PhpBundle.message("refactoring.inline.function.cannot.inline.constructor"));
      }
      if (PhpLangUtil.isMagicMethod(function.getName())) {
        throw new PhpRefactoringErrorException(PhpBundle.message("refactoring.inline.function.cannot.inline.magic.method"));
      }
      // A call site could dispatch to an overriding method instead, so inlining this body would
      // change behaviour.
      if (hasOverridingMethod((Method)function)) {
        throw new PhpRefactoringErrorException(PhpBundle.message("refactoring.inline.function.cannot.inline.overridden.method"));
      }
    }
    Set<String> problems = validateBody(function);
    if (!problems.isEmpty()) {
      // Problems are held in a HashSet, so when there are several, which one gets reported is not
      // fixed.
      throw new PhpRefactoringErrorException(problems.iterator().next());
    }
  }

  private static boolean hasOverridingMethod(Method method) {
    // A Ref is used because the lambda cannot assign a local variable; the callback returns false
    // to stop at the first overriding method found.
    Ref<Boolean> result = new Ref<>(false);
    PhpClassHierarchyUtils.processOverridingMethods(method, (m, subClass, baseClass) -> {
      result.set(true);
      return false;
    });
    return result.get();
  }

  /**
   * Visits the whole function and records, keyed by functionReference, one message per failed
   * visibility check of a member reference or constructor call; an empty map means everything is
   * accessible from the caller.
   */
  static public MultiMap<PsiElement, String> validateFunctionContext(Function function, FunctionReference functionReference) {
    // The context class is the class of the method enclosing the call, or null when no enclosing
    // method is found.
    PhpClass contextClass = getContextClass(functionReference);
    MultiMap<PsiElement, String> problems = new MultiMap<>();

    function.accept(new PhpRecursiveElementVisitor() {
      @Override
      public void visitPhpMethodReference(MethodReference methodReference) {
        validateVisibilityOfMemberReference(methodReference);
        super.visitPhpMethodReference(methodReference);
      }

      @Override
      public void visitPhpFieldReference(FieldReference fieldReference) {
        validateVisibilityOfMemberReference(fieldReference);
        super.visitPhpFieldReference(fieldReference);
      }

      @Override
      public void visitPhpClassConstantReference(ClassConstantReference constantReference) {
        validateVisibilityOfMemberReference(constantReference);
        super.visitPhpClassConstantReference(constantReference);
      }

      @Override
      public void visitPhpNewExpression(NewExpression expression) {
        // The constructor is checked only when the class reference resolves directly to a Method;
        // the expression text labels the message.
        if (expression.getClassReference() != null) {
          Method constructor = ObjectUtils.tryCast(expression.getClassReference().resolve(), Method.class);
          if (constructor != null) {
            validateVisibilityOfClassMember(constructor, expression.getText());
          }
        }
        super.visitPhpNewExpression(expression);
      }

      public void validateVisibilityOfMemberReference(MemberReference memberReference) {
        PsiElement resolve = memberReference.resolve();
        if (resolve instanceof PhpClassMember classMember) {
          final String refText = memberReference.getText();
          validateVisibilityOfClassMember(classMember, refText);
        }
      }

      private void validateVisibilityOfClassMember(@NotNull PhpClassMember classMember, @NotNull String refText) {
        final PhpModifier modifier = classMember.getModifier();
        final PhpClass declarationClass = classMember.getContainingClass();
        // Without a caller class or a declaring class, any non-public member is inaccessible;
        // returning early stops the private and protected checks below from adding the same
        // message again.
        if (!modifier.isPublic() && (contextClass == null || declarationClass == null)) {
          problems.putValue(functionReference, PhpBundle.message("refactoring.inline.function.not.accessible.from.caller.site", refText));
          return;
        }
        // Private members are reachable only when the caller class is the same declaring class.
        if (modifier.isPrivate() && contextClass != declarationClass) {
          problems.putValue(functionReference, PhpBundle.message("refactoring.inline.function.not.accessible.from.caller.site", refText));
        }
        // Protected members pass when the caller's class is the declaring class or a subclass of
        // it; for example, a protected member of A used from a method of B extends A passes.
        if (modifier.isProtected() && !checkHierarchy(declarationClass)) {
          problems.putValue(functionReference, PhpBundle.message("refactoring.inline.function.not.accessible.from.caller.site", refText));
        }
      }

      public boolean checkHierarchy(PhpClass declarationClass) {
        return declarationClass != null &&
               contextClass != null &&
               (contextClass == declarationClass || PhpClassHierarchyUtils.isSuperClass(declarationClass, contextClass, true));
      }
    });
    return problems;
  }

  @Nullable
  private static PhpClass getContextClass(FunctionReference functionReference) {
    Method method = PhpPsiUtil.getParentOfClass(functionReference, Method.class);
    PhpClass contextClass = null;
    if (method != null) {
      contextClass = method.getContainingClass();
    }
    return contextClass;
  }

  /**
   * Gathers problem messages from one walk over the body, then runs a control-flow check when the
   * body contains return statements.
   */
  private static Set<String> validateBody(Function function) {
    Set<String> problems = new HashSet<>();
    Collection<PhpReturn> returnStatements = new ArrayList<>();

    function.accept(new PhpRecursiveElementVisitor() {
      @Override
      public void visitPhpFunction(final Function function) {
        // Nested closures are skipped along with their bodies, so a return, global, yield or call
        // inside one does not count against the outer function.
        if (function.isClosure()) {
          return;
        }
        super.visitPhpFunction(function);
      }

      @Override
      public void visitPhpReturn(final PhpReturn returnStatement) {
        returnStatements.add(returnStatement);
        super.visitPhpReturn(returnStatement);
      }

      @Override
      public void visitPhpFunctionCall(final FunctionReference reference) {
        isRecursive(reference);
        super.visitPhpFunctionCall(reference);
      }

      @Override
      public void visitPhpMethodReference(final MethodReference reference) {
        isRecursive(reference);
        super.visitPhpMethodReference(reference);
      }

      @Override
      public void visitPhpClassReference(final ClassReference classReference) {
        // A parent:: reference that resolves to nothing, such as one in a class with no
        // superclass, is flagged.
        if ("parent".equals(classReference.getName()) && classReference.resolve() == null) {
          problems.add(PhpBundle.message("refactoring.inline.function.parent.reference.unresolved",
                                         PhpInlineFunctionPresenter.getElementDescription(function, false)));
        }
        super.visitPhpClassReference(classReference);
      }

      @Override
      public void visitPhpGlobal(final Global globalStatement) {
        // Any global statement in the body is flagged.
        problems.add(PhpBundle.message("refactoring.inline.function.cannot.inline.function.with.global.usage", 
                                       PhpInlineFunctionPresenter.getElementDescription(function, false)));
        super.visitPhpGlobal(globalStatement);
      }

      @Override
      public void visitPhpYield(PhpYield element) {
        problems.add(PhpBundle.message("refactoring.inline.function.yield.found.in.function.body"));
        super.visitPhpYield(element);
      }

      private void isRecursive(final FunctionReference reference) {
        // A call that resolves back to the function being inlined makes it recursive.
        if (reference.resolve() == function) {
          problems.add(PhpBundle.message("refactoring.inline.function.reference.is.recursive"));
        }
      }
    });

    // The flow analysis runs only when returns exist; a body without any return cannot have a
    // return that interrupts the flow.
    if (!returnStatements.isEmpty() && analyzeFunctionFlow(function, returnStatements)) {
      problems.add(PhpBundle.message("refactoring.inline.function.inline.function.refactoring.is.not.supported.when.return.statement.interrupts.the.execution.flow"));
    }
    return problems;
  }

  private static boolean analyzeFunctionFlow(Function function, Collection<PhpReturn> returns) {
    // Works on a copy built from the function's text, so the rewrites below never touch the real
    // file.
    Function f = PhpPsiElementFactory.createFunction(function.getProject(), function.getText());
    Collection<PsiElement> statements = new LinkedHashSet<>();

    f.accept(new PhpRecursiveElementVisitor() {
      @Override
      public void visitPhpReturn(PhpReturn returnStatement) {
        // Each return becomes an assignment that no longer ends the flow, and the new statement is
        // recorded; "return $a + 1;" becomes "$result = $a + 1;", and a bare return, whose
        // argument is null, becomes "$result = null;".
        statements.add(returnStatement.replace(PhpPsiElementFactory.createStatement(returnStatement.getProject(), "$result = " + returnStatement.getArgument() + ";")));
      }
    });

    PhpControlFlow flow = f.getControlFlow();

    // Statements directly before the exit point, meaning the natural ends of the body, are added;
    // the LinkedHashSet drops duplicates.
    StreamEx.of(flow.getExitPoint().getPredecessors()).map(i -> i.getAnchor()).select(Statement.class).into(statements);
    Ref<Boolean> result = new Ref<>();
    result.set(false);

    // If one recorded statement is reached by walking backwards from another, then a former return
    // had more code after it. For "if ($x) return 1; foo(); return 2;", the rewritten "$result =
    // 1;" is a predecessor of "$result = 2;", so the result is true.
    for (PsiElement it : statements) {
      PhpStatementInstruction instruction = PhpControlFlowUtil.getStatementInstruction(flow, (Statement)it);
      // Statements without a statement instruction in the flow are skipped.
      if (instruction == null) {
        continue;
      }
      PhpControlFlowUtil.processPredecessors(instruction, false, new PhpInstructionProcessor() {
        @Override
        public boolean processStatementInstruction(final PhpStatementInstruction instruction) {
          // The walk stops at the first recorded statement it meets.
          if (statements.contains(instruction.getStatement())) {
            result.set(true);
            return false;
          }
          return true;
        }
      });
    }
    return result.get();
  }
}
