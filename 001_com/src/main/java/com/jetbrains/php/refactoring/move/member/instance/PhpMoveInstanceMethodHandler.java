/*
 * Starts the move of a non-static PHP method to another class. The editor overload finds the
 * method. The array overload rejects it through checkMethod with an error hint or passes it to
 * showDialog. showDialog picks among three dialogs based on whether the method has member or
 * callback references and whether any parameter or field has a usable class type.
 */
package com.jetbrains.php.refactoring.move.member.instance;

import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.ScrollType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.refactoring.RefactoringActionHandler;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.PhpCallbackReferenceBase;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.refactoring.PhpRefactoringUtil;
import com.jetbrains.php.refactoring.makeStatic.PhpMakeStaticHandler;
import com.jetbrains.php.refactoring.move.member.instance.makeStaticThenMove.PhpMoveInstanceMethodDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class PhpMoveInstanceMethodHandler implements RefactoringActionHandler {
  /**
   * Identifier for this refactoring; no code here reads it.
   */
  public static final String MOVE_INSTANCE_METHOD_ID = "move.instance.method";

  @Override
  public void invoke(@NotNull Project project, Editor editor, PsiFile file, DataContext dataContext) {
    PsiElement element = CommonDataKeys.PSI_ELEMENT.getData(dataContext);
    editor.getScrollingModel().scrollToCaret(ScrollType.MAKE_VISIBLE);
    if (element == null) {
      // When the data context has no element, the method enclosing the caret offset is used.
      element = PsiTreeUtil.getParentOfType(file.findElementAt(editor.getCaretModel().getOffset()), Method.class, false);
    }
    // Only an assertion; with assertions disabled, a non-method fails at the cast in the other
    // invoke.
    assert element instanceof Method;
    invoke(project, new PsiElement[]{element}, dataContext);
  }

  public void invoke(@NotNull Project project, PsiElement @NotNull [] elements, DataContext dataContext) {
    // Only the first element is considered.
    Method method = (Method) elements[0];
    String error = checkMethod(method);
    if (error != null) {
      Editor editor = CommonDataKeys.EDITOR.getData(dataContext);
      CommonRefactoringUtil.showErrorHint(project, editor, error, getRefactoringName(), null);
      return;
    }
    showDialog(method);
  }

  public static void showDialog(final @NotNull Method method) {
    // Only member references and callback references count, so a method reached only through other
    // reference kinds takes the no-references path.
    boolean hasNoReferences = !ReferencesSearch.search(method).anyMatch(ref -> ref instanceof MemberReference || ref instanceof PhpCallbackReferenceBase);
    if (hasNoReferences) {
      // Without such references the plain dialog opens, with false as its flag.
      new PhpMoveInstanceMethodDialog(method, false).show();
    }
    else {
      List<PhpNamedElement> suitableVariables = getParametersAndFieldsCandidate(method);
      // Parameters or fields with a usable class type become the choice of target class.
      if (!suitableVariables.isEmpty()) {
        new PhpMoveInstanceMethodToPredefinedTargetClassDialog(method, suitableVariables, true).show();
      }
      else if (PhpMakeStaticHandler.validateTarget(method) == null) {
        new PhpMoveInstanceMethodDialog(method, true).show();
      }
    }
  }

  @NlsContexts.DialogMessage
  private static String checkMethod(Method method) {
    Ref<@NlsContexts.DialogMessage String> error = new Ref<>();
    // Doc-declared methods return at once, before any other check.
    if (method instanceof PhpDocMethod) {
      return PhpBundle.message("refactoring.make.method.static.doc.method.is.not.supported");
    }
    // Constructor and magic-method errors exclude each other, but the hierarchy checks below still
    // run and can overwrite them.
    if (PhpRefactoringUtil.isConstructor(method)) {
      error.set(PhpBundle.message("refactoring.move.method.cannot.move.constructor"));
    }
    else if (PhpLangUtil.isMagicMethod(method.getName())) {
      error.set(PhpBundle.message("refactoring.move.method.cannot.move.magic.method"));
    }
    // Any overriding method sets the hierarchy message and stops the walk, so the hierarchy error
    // wins over a constructor or magic-method error.
    PhpClassHierarchyUtils.processOverridingMethods(method, (member, subClass, baseClass) -> {
      error.set(RefactoringBundle.message("move.method.is.not.supported.when.method.is.part.of.inheritance.hierarchy"));
      return false;
    });
    PhpClassHierarchyUtils.processSuperMethods(method, (member, subClass, baseClass) -> {
      error.set(RefactoringBundle.message("move.method.is.not.supported.when.method.is.part.of.inheritance.hierarchy"));
      return false;
    });
    // Null means the method may be moved.
    return error.get();
  }

  private static boolean isSuitableType(Project project, PhpNamedElement element) {
    // Variadic parameters are rejected before the type is read.
    if (element instanceof Parameter && ((Parameter)element).isVariadic()) {
      return false; // variadic parameters are not supported
    }
    PhpType type = element.getType();
    // Exactly one type name is required, so a union such as a class plus null is rejected.
    if (type.getTypes().size() != 1) return false;
    List<String> stream = ContainerUtil.filter(type.getTypes(), typeName -> {
      // Null, mixed and callable can never name a target class.
      if (PhpType.isNull(typeName) || PhpType.isMixedType(typeName) || PhpType.isCallableType(typeName)) {
        return false;
      }
      ProjectFileIndex index = ProjectRootManager.getInstance(project).getFileIndex();
      if (PhpType.isPrimitiveType(typeName) || PhpType.isObject(StringUtil.toLowerCase(typeName))) {
        return false;
      }
      Collection<PhpClass> classesByFQN = PhpIndex.getInstance(project).getClassesByFQN(typeName);
      // With exactly one class, it is accepted only if its file is in project content; several
      // classes with the name are accepted; none is rejected.
      if (classesByFQN.size() == 1) {
        PhpClass phpClass = classesByFQN.iterator().next();
        VirtualFile virtualFile = phpClass.getContainingFile().getVirtualFile();
        return index.isInContent(virtualFile);
      }
      return !classesByFQN.isEmpty();
    });
    // With a single type name, this is true exactly when that name passed the filter.
    return !stream.isEmpty();
  }

  public static List<PhpNamedElement> getParametersAndFieldsCandidate(Method method) {
    // Parameters come first, then fields, and filtering keeps that order.
    List<PhpNamedElement> toReturn = new ArrayList<>(Arrays.asList(method.getParameters()));
    PhpClass aClass = method.getContainingClass();
    if (aClass != null) {
      // A private field is kept only if its containing class is the method's class.
      toReturn.addAll(ContainerUtil.filter(aClass.getFields(), f -> !f.getModifier().isPrivate() || f.getContainingClass() == method.getContainingClass()));
    }
    toReturn = ContainerUtil.filter(toReturn, element -> isSuitableType(method.getProject(), element));
    return toReturn;
  }

  @NlsContexts.DialogTitle
  static String getRefactoringName() {
    return RefactoringBundle.message("move.instance.method.title");
  }
}
