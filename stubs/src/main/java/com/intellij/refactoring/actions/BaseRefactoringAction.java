// Stand-in for the platform's BaseRefactoringAction: a refactoring's action; it runs the refactoring's handler on the
// editor's caret (in a file of a language it takes) or on the chosen elements.
package com.intellij.refactoring.actions;

import com.intellij.lang.Language;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.refactoring.RefactoringActionHandler;

/**
 * Runs in an editor whenever the file's language passes, without the platform's check of the
 * element at the caret, and elsewhere gives the handler only the single PSI_ELEMENT, never an
 * element array.
 */
public abstract class BaseRefactoringAction extends AnAction {
  protected abstract boolean isAvailableInEditorOnly();

  protected abstract boolean isEnabledOnElements(PsiElement[] elements);

  protected boolean isAvailableForLanguage(Language language) {
    return true;
  }

  protected abstract RefactoringActionHandler getHandler(DataContext dataContext);

  @Override
  public void update(AnActionEvent e) {
    Editor editor = e.getData(CommonDataKeys.EDITOR);
    PsiFile file = e.getData(CommonDataKeys.PSI_FILE);
    PsiElement element = e.getData(CommonDataKeys.PSI_ELEMENT);
    boolean enabled = editor != null && file != null ? isAvailableForLanguage(file.getLanguage())
                                                     : !isAvailableInEditorOnly() && element != null && isEnabledOnElements(new PsiElement[]{element});
    e.getPresentation().setEnabledAndVisible(enabled);
  }

  @Override
  public void actionPerformed(AnActionEvent e) {
    RefactoringActionHandler handler = getHandler(e.getDataContext());
    if (handler == null || e.getProject() == null) return;
    Editor editor = e.getData(CommonDataKeys.EDITOR);
    PsiFile file = e.getData(CommonDataKeys.PSI_FILE);
    PsiElement element = e.getData(CommonDataKeys.PSI_ELEMENT);
    if (editor != null && file != null && isAvailableForLanguage(file.getLanguage())) {
      handler.invoke(e.getProject(), editor, file, e.getDataContext());
    }
    else if (element != null && isEnabledOnElements(new PsiElement[]{element})) {
      handler.invoke(e.getProject(), new PsiElement[]{element}, e.getDataContext());
    }
  }
}
