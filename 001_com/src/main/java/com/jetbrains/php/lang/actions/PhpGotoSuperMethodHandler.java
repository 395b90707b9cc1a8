/*
 * Navigates from the PHP method or class at the caret to its super methods or immediate parents.
 * invoke takes the nearest PhpNamedElement enclosing the caret and refuses with an error message
 * while indexes are unavailable. It then collects the targets, jumps directly when there is
 * exactly one, and shows a chooser popup when there are several.
 */
package com.jetbrains.php.lang.actions;

import com.intellij.CommonBundle;
import com.intellij.codeInsight.hint.HintManager;
import com.intellij.codeInsight.navigation.NavigationUtil;
import com.intellij.lang.LanguageCodeInsightActionHandler;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiUtilCore;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class PhpGotoSuperMethodHandler implements LanguageCodeInsightActionHandler {
  @Override
  public boolean isValidFor(Editor editor, PsiFile file) {
    // Always offered; invoke returns without effect when the caret is not inside a named element.
    return true;
  }

  @Override
  public void invoke(@NotNull Project project, @NotNull Editor editor, @NotNull PsiFile psiFile) {
    PsiElement at = psiFile.findElementAt(editor.getCaretModel().getOffset());
    PhpNamedElement phpNamedElement = PhpPsiUtil.getParentOfClass(at, PhpNamedElement.class);

    if (phpNamedElement == null) {
      return;
    }

    List<PhpNamedElement> results = new ArrayList<>(1);

    // Hierarchy lookup needs indexes, so in dumb mode only an error is shown. It is posted later
    // on the UI thread; when the editor component has no root pane, a modal dialog is used instead
    // of an editor hint.
    if (DumbService.getInstance(project).isDumb()) {
      final String message = PhpBundle.message("navigation.goto.super.method.is.not.available");
      ApplicationManager.getApplication().invokeLater(
        () -> {
          if (editor.getComponent().getRootPane() == null) {
            Messages.showMessageDialog(project, message, CommonBundle.getErrorTitle(), Messages.getErrorIcon());
          }
          else {
            HintManager.getInstance().showErrorHint(editor, message);
          }
        });
      return;
    }

    if (phpNamedElement instanceof Method) {
      // Every super method reported is collected; returning true keeps the traversal going.
      PhpClassHierarchyUtils.processSuperMethods((Method)phpNamedElement, (method, subClass, baseClass) -> {
        results.add(((PhpNamedElement)method));
        return true;
      });
    }
    else if (phpNamedElement instanceof PhpClass) {
      results.addAll(PhpClassHierarchyUtils.getImmediateParents((PhpClass)phpNamedElement));
    }

    // One target is opened with focus requested; several open a popup titled by whether the first
    // is a Method. An element that is neither a method nor a class, or one with no supers, does
    // nothing.
    if (results.size() == 1) {
      results.get(0).navigate(true);
    }
    else if (!results.isEmpty()) {
      NavigationUtil
        .getPsiElementPopup(PsiUtilCore.toPsiElementArray(results),
                            results.get(0) instanceof Method ? PhpBundle.message("choose.super.method")
                                                             : PhpBundle.message("choose.super.class.or.interface"))
        .showInBestPositionFor(editor);
    }
  }

  @Override
  public boolean startInWriteAction() {
    // The handler only reads PSI and navigates, so it runs outside a write action.
    return false;
  }
}
