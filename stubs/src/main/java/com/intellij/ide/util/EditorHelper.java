// Stand-in for the platform's EditorHelper: opens an element's file in an editor at the element.
package com.intellij.ide.util;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

public final class EditorHelper {
  private EditorHelper() {
  }

  public static Editor openInEditor(PsiElement element) {
    return openInEditor(element, true, true);
  }

  /** Opens the element's file at the element; the editor takes the focus if asked to (there are no tabs here). */
  public static Editor openInEditor(PsiElement element, boolean switchToTheSameTab, boolean focusEditor) {
    PsiFile file = element.getContainingFile();
    if (file == null || file.getVirtualFile() == null) return null;
    OpenFileDescriptor descriptor = new OpenFileDescriptor(element.getProject(), file.getVirtualFile(), element.getTextRange().getStartOffset());
    return FileEditorManager.getInstance(element.getProject()).openTextEditor(descriptor, focusEditor);
  }
}
