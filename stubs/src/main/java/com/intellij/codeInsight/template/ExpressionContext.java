// Stand-in for the platform's ExpressionContext: where a template expression is computed (project, editor, the offset of its variable).
package com.intellij.codeInsight.template;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

public interface ExpressionContext {
  Project getProject();

  Editor getEditor();

  int getStartOffset();

  default PsiElement getPsiElementAtStartOffset() {
    Editor editor = getEditor();
    if (editor == null) return null;
    PsiFile file = PsiDocumentManager.getInstance(getProject()).getPsiFile(editor.getDocument());
    return file == null ? null : file.findElementAt(getStartOffset());
  }
}
