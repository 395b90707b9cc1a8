// Stand-in for the platform's VirtualFileUtil helpers: a virtual file's PSI file in a project and its document.
package com.intellij.openapi.vfs;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;

public final class VirtualFileUtil {
  private VirtualFileUtil() {
  }

  public static PsiFile findPsiFile(VirtualFile file, Project project) {
    return PsiManager.getInstance(project).findFile(file);
  }

  public static Document findDocument(VirtualFile file) {
    return FileDocumentManager.getInstance().getDocument(file);
  }
}
