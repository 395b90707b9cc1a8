// Stand-in for the platform's CustomTemplateCallback: where a custom template (an Emmet abbreviation) is expanded — the
// editor, its file and the element the abbreviation ends at (the one just before the caret).
package com.intellij.codeInsight.template;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

public class CustomTemplateCallback {
  private final Editor myEditor;
  private final PsiFile myFile;

  public CustomTemplateCallback(Editor editor, PsiFile file) {
    myEditor = editor;
    myFile = file;
  }

  public Editor getEditor() {
    return myEditor;
  }

  public PsiFile getFile() {
    return myFile;
  }

  /** The element just before the caret (the file at its start). */
  public PsiElement getContext() {
    int offset = myEditor.getCaretModel().getOffset();
    PsiElement element = offset > 0 ? myFile.findElementAt(offset - 1) : null;
    return element != null ? element : myFile;
  }
}
