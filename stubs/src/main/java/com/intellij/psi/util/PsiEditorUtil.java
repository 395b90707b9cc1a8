// Stand-in for the platform's PsiEditorUtil: the editor that shows an element's file, if one is open.
package com.intellij.psi.util;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

public final class PsiEditorUtil {
  private PsiEditorUtil() {
  }

  public static Editor findEditor(PsiElement element) {
    PsiFile file = element.getContainingFile();
    if (file == null) return null;
    Editor editor = FileEditorManager.getInstance(element.getProject()).getSelectedTextEditor();
    return editor != null && editor.getDocument() == PsiDocumentManager.getInstance(element.getProject()).getDocument(file) ? editor : null;
  }
}
