// Stand-in for the platform's SmartEnterProcessor (extension "com.intellij.lang.smartEnterProcessor", by language):
// "complete current statement": completes the statement at the caret (its missing parentheses, braces, semicolon) and
// puts the caret where typing goes on.
package com.intellij.codeInsight.editorActions.smartEnter;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;

public abstract class SmartEnterProcessor {
  /** Completes the statement at the editor's caret; false when this processor has nothing to do there. */
  public abstract boolean process(Project project, Editor editor, PsiFile psiFile);

  /** Commits the editor's document, so the PSI matches its text. */
  protected void commit(Editor editor) {
    commitDocument(editor);
  }

  protected static void commitDocument(Editor editor) {
    PsiDocumentManager.getInstance(editor.getProject()).commitDocument(editor.getDocument());
  }
}
