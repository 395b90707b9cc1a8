// Stand-in for the platform's BaseElementAtCaretIntentionAction: an intention on the PSI element at the editor's caret.
package com.intellij.codeInsight.intention;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.IncorrectOperationException;

public abstract class BaseElementAtCaretIntentionAction extends BaseIntentionAction {
  public abstract boolean isAvailable(Project project, Editor editor, PsiElement element);

  public abstract void invoke(Project project, Editor editor, PsiElement element) throws IncorrectOperationException;

  @Override
  public final boolean isAvailable(Project project, Editor editor, PsiFile file) {
    PsiElement element = PsiElementBaseIntentionAction.getElement(editor, file);
    return element != null && isAvailable(project, editor, element);
  }

  @Override
  public final void invoke(Project project, Editor editor, PsiFile file) throws IncorrectOperationException {
    PsiElement element = PsiElementBaseIntentionAction.getElement(editor, file);
    if (element != null) invoke(project, editor, element);
  }
}
