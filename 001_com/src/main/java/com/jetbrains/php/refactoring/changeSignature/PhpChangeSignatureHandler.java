/*
 * Resolves the caret or a given element to a PHP function or method, checks that it can be
 * refactored, and opens the change-signature dialog for it. Both invoke entry points lead to
 * invokeOnElement. A call that resolves to several declarations becomes a chooser popup, and the
 * chosen item goes back into invokeOnElement. Before the dialog opens, getSuperMethod may redirect
 * to the deepest overridden declaration after asking the user, and cancelling that question stops
 * the whole operation. Rejections from refactorStatus are shown as an editor error hint.
 */
package com.jetbrains.php.refactoring.changeSignature;

import com.intellij.codeInsight.CodeInsightBundle;
import com.intellij.codeInsight.navigation.NavigationUtil;
import com.intellij.core.CoreBundle;
import com.intellij.ide.util.DefaultPsiElementCellRenderer;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.ScrollType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.impl.source.tree.injected.InjectedLanguageUtil;
import com.intellij.psi.search.PsiElementProcessor;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.refactoring.changeSignature.ChangeSignatureHandler;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.intellij.usageView.UsageViewUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.impl.PhpTraitUseRuleImpl;
import com.jetbrains.php.refactoring.PhpFunctionCodeGenerator;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpChangeSignatureHandler implements ChangeSignatureHandler {

  @Nullable
  @Override
  public PsiElement findTargetMember(@NotNull PsiElement element) {
    // If the caret sits inside a parameter list whose parent is a Function, that function is the
    // target, wherever in the list the caret is.
    final PsiElement parameterList = PhpPsiUtil.getParentOfClass(element, false, ParameterList.class);
    if (parameterList != null) {
      final PsiElement function = parameterList.getParent();
      if (function instanceof Function) {
        return function;
      }
    }
    final PsiElement parent = element.getParent();
    // On a declaration, only the name, the function keyword or either parenthesis selects it, so a
    // caret in the body falls through to the later checks.
    if (parent instanceof Function &&
        (((Function)parent).getNameIdentifier() == element ||
         PhpPsiUtil.isOfType(element, PhpTokenTypes.kwFUNCTION) ||
         PhpPsiUtil.isOfType(element, PhpTokenTypes.chLPAREN) ||
         PhpPsiUtil.isOfType(element, PhpTokenTypes.chRPAREN))) {
      return parent;
    }
    if (parent instanceof FunctionReference &&
        ((((FunctionReference)parent).getNameNode() == element ||
          PhpPsiUtil.isOfType(element, PhpTokenTypes.chLPAREN) ||
          PhpPsiUtil.isOfType(element, PhpTokenTypes.chRPAREN)))) {
      // A call with exactly one resolve target is resolved again through this method, so a fake
      // trait-use element is unwrapped. With zero or several targets the reference itself is
      // returned, and invokeOnElement resolves it again to offer a choice.
      final ResolveResult[] resolveResults = ((FunctionReference)parent).multiResolve(false);
      List<PsiElement> resolvedElements = ContainerUtil.map(resolveResults, r -> r.getElement());
      if (resolvedElements.size() == 1) {
        return findTargetMember(resolvedElements.get(0));
      }
      else {
        return parent;
      }
    }
    // Trait-use rename elements stand in for a declaration, and the refactoring works on the
    // element they wrap.
    if (element instanceof PhpTraitUseRuleImpl.TraitUseRuleRenameableFakePsiElement) {
      return ((PhpTraitUseRuleImpl.TraitUseRuleRenameableFakePsiElement)element).getOriginal();
    }
    if (element instanceof Function) {
      return element;
    }
    return null;
  }

  /**
   * With one candidate it goes straight on. An empty list does nothing, and in unit-test mode
   * several candidates also do nothing because no popup can be shown.
   */
  private static void chooseTargetElement(@NotNull PsiElement element, @NotNull Editor editor, @NotNull List<PsiElement> resolvedElements) {
    final Project project = element.getProject();
    if (resolvedElements.size() == 1) {
      invokeOnElement(project, editor, resolvedElements.get(0), element);
    }
    else if (!resolvedElements.isEmpty() && !ApplicationManager.getApplication().isUnitTestMode()) {
      PsiElementProcessor<PsiElement> processor = e -> {
        invokeOnElement(project, editor, e, element);
        // Returning false stops the processor after the first element the user picks.
        return false;
      };
      NavigationUtil.getPsiElementPopup(resolvedElements.toArray(PsiElement.EMPTY_ARRAY),
                                        new DefaultPsiElementCellRenderer(),
                                        CodeInsightBundle.message("declaration.navigation.title"),
                                        processor).showInBestPositionFor(editor);
    }
  }

  @Override
  public void invoke(@NotNull final Project project, Editor editor, final PsiFile file, DataContext dataContext) {
    // The caret is scrolled into view first so that an error hint shown later is visible next to
    // it.
    editor.getScrollingModel().scrollToCaret(ScrollType.MAKE_VISIBLE);
    PsiElement element = findTargetMember(file, editor);
    if (element == null) {
      // When no target is found at the caret, the element from the data context is used instead;
      // it may still be null, and refactorStatus then rejects it.
      element = CommonDataKeys.PSI_ELEMENT.getData(dataContext);
    }
    // The leaf element at the caret is passed to the dialog as context, separate from the target.
    PsiElement context = file.findElementAt(editor.getCaretModel().getOffset());
    invokeOnElement(project, editor, element, context);
  }

  @Override
  public void invoke(@NotNull final Project project, final PsiElement @NotNull [] elements, @Nullable final DataContext dataContext) {
    // Only a single selected element is handled; any other count is ignored silently.
    if (elements.length != 1) return;
    final Editor editor = dataContext != null ? CommonDataKeys.EDITOR.getData(dataContext) : null;
    final PsiElement context = getContextElement(dataContext);
    // Without an editor caret, the element itself serves as context.
    invokeOnElement(project, editor, elements[0], context == null ? elements[0] : context);
  }

  @Nullable
  private static PsiElement getContextElement(@Nullable DataContext dataContext) {
    // Each missing piece (data context, editor or file) yields a null context.
    if (dataContext == null) return null;
    final Editor editor = CommonDataKeys.EDITOR.getData(dataContext);
    if (editor == null) return null;
    final PsiFile psiFile = CommonDataKeys.PSI_FILE.getData(dataContext);
    if (psiFile == null) return null;
    return psiFile.findElementAt(editor.getCaretModel().getOffset());
  }

  public static void invokeOnElement(Project project, Editor editor, PsiElement element, PsiElement context) {
    if (element instanceof FunctionReference) {
      final ResolveResult[] resolveResults = ((FunctionReference)element).multiResolve(false);
      List<PsiElement> resolvedElements = ContainerUtil.map(resolveResults, r -> r.getElement());
      chooseTargetElement(element, editor, resolvedElements);
    }
    else {
      String message = refactorStatus(project, element);

      // A null or empty message means the element passed every check. The cast below holds because
      // refactorStatus rejects anything that is not a Function.
      if (StringUtil.isEmpty(message)) {
        Function newFunction = getSuperMethod((Function)element);
        // Null means the user cancelled the base-method question.
        if (newFunction == null) return;
        if (!newFunction.equals(element)) {
          // A different base method goes through invokeOnElement again, so it must also pass
          // refactorStatus; a read-only library base is rejected there.
          invokeOnElement(project, editor, newFunction, context);
        }
        else {
          PhpMethodDescriptor method = new PhpMethodDescriptor((Function)element);
          PhpChangeSignatureDialog dialog = new PhpChangeSignatureDialog(project, method, context);
          dialog.show();
        }
      }
      else {
        showErrorMessage(editor, element, message);
      }
    }
  }

  @NlsContexts.DialogMessage
  @Nullable
  public static String refactorStatus(Project project, PsiElement element) {
    // A null element fails this instanceof test too and gets the wrong-caret-position message.
    if (!(element instanceof Function)) {
      return RefactoringBundle.getCannotRefactorMessage(getCanRefactorOnlyFunctions());
    }
    // For elements outside the project, physical ones are always rejected. Non-physical ones are
    // rejected only when they are not writable.
    if (!PsiManager.getInstance(project).isInProject(element)) {
      if (element.isPhysical()) {
        String message = RefactoringBundle.message("error.out.of.project.element", UsageViewUtil.getType(element));
        return RefactoringBundle.getCannotRefactorMessage(message);
      }

      if (!element.isWritable()) {
        return RefactoringBundle.getCannotRefactorMessage(CoreBundle.message("editing.read.only.file.hint"));
      }
    }
    // Elements inside the prefix or suffix of injected-language text cannot be edited, so they are
    // refused.
    if (InjectedLanguageUtil.isInInjectedLanguagePrefixSuffix(element)) {
      String message = RefactoringBundle.message("error.in.injected.lang.prefix.suffix", UsageViewUtil.getType(element));
      return RefactoringBundle.getCannotRefactorMessage(message);
    }

    return null;
  }

  @Nullable
  @Override
  public String getTargetNotFoundMessage() {
    // Returning null leaves the target-not-found message to the platform.
    return null;
  }


  private static void showErrorMessage(Editor editor, PsiElement element, @NlsContexts.DialogMessage String message) {
    // The element can be null when invoke found nothing, so the project is then taken from the
    // editor.
    Project project = element != null ? element.getProject() : editor.getProject();
    CommonRefactoringUtil.showErrorHint(project, editor, message, RefactoringBundle.message("changeSignature.refactoring.name"), null);
  }

  @Nullable
  public static Function getSuperMethod(@Nullable final Function function) {
    PhpClass clazz = function instanceof Method ? ((Method)function).getContainingClass() : null;
    // Plain functions and methods with no containing class are returned unchanged, with no
    // question asked.
    if (clazz == null) return function;

    Method method = (Method)function;
    // The constructor flag is passed on so that constructors are looked up by their own rules in
    // the searcher.
    Method superMethod =
      PhpChangeSignatureUsageSearcher.findDeepestSuperMethod(method, method.getMethodType(false) == Method.MethodType.CONSTRUCTOR);
    if (superMethod == null) {
      return function;
    }
    PhpClass baseClass = superMethod.getContainingClass();
    // A method found as a super method is expected to belong to a class or interface.
    assert baseClass != null;
    final String functionText = PhpFunctionCodeGenerator.CALL.generate(method);
    final String message = PhpBundle.message(
      baseClass.isInterface()
      ? "change.signature.find.usages.of.base.interface"
      : "change.signature.find.usages.of.base.class",
      functionText, getFormattedClass(clazz), getFormattedClass(baseClass), RefactoringBundle.message("to.refactor"));
    // In unit-test mode the dialog is skipped and the answer is always YES.
    int answer = ApplicationManager.getApplication().isUnitTestMode()
                 ? Messages.YES
                 : Messages.showYesNoCancelDialog(function.getProject(), message, RefactoringBundle.message("changeSignature.refactoring.name"), Messages.getQuestionIcon());
    // YES picks the base method, NO keeps the selected one, and Cancel or closing the dialog
    // returns null, which aborts in invokeOnElement.
    switch (answer) {
      case Messages.YES:
        return superMethod;
      case Messages.NO:
        return function;
      default:
        return null;
    }
  }

  private static String getFormattedClass(final PhpClass clazz) {
    final String namespaceName = clazz.getNamespaceName();
    // A class in the global namespace ("\\") shows only its name; otherwise the namespace name is
    // added in parentheses after the class name.
    return clazz.getName() + ("\\".equals(namespaceName) ? "" : " (" + namespaceName + ")");
  }


  @NlsContexts.DialogMessage
  private static String getCanRefactorOnlyFunctions() {
    return PhpBundle.message("change.signature.error.wrong.caret.position");
  }
}
