// Stand-in for the platform's CodeInsightAction: an action that runs its code-insight handler on the file of the
// project's selected editor, when the file suits it.
package com.intellij.codeInsight.actions;

import com.intellij.codeInsight.CodeInsightActionHandler;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;

public abstract class CodeInsightAction extends AnAction {
  protected abstract CodeInsightActionHandler getHandler();

  protected boolean isValidForFile(Project project, Editor editor, PsiFile psiFile) {
    return true;
  }

  @Override
  public void actionPerformed(AnActionEvent e) {
    Project project = e.getProject();
    // This stub takes the project's selected text editor, while the platform's action takes the
    // editor from the event's data context.
    Editor editor = project == null ? null : FileEditorManager.getInstance(project).getSelectedTextEditor();
    PsiFile file = editor == null ? null : PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument());
    if (file == null || !isValidForFile(project, editor, file)) return;
    CodeInsightActionHandler handler = getHandler();
    if (handler.startInWriteAction()) WriteAction.run(() -> handler.invoke(project, editor, file));
    else handler.invoke(project, editor, file);
  }

  @Override
  public void update(AnActionEvent e) {
    Project project = e.getProject();
    Editor editor = project == null ? null : FileEditorManager.getInstance(project).getSelectedTextEditor();
    PsiFile file = editor == null ? null : PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument());
    e.getPresentation().setEnabled(file != null && isValidForFile(project, editor, file));
  }
}
