// Stand-in for the platform's PsiBasedFileIndentOptionsProvider: a file indent options provider that reads the file's PSI.
package com.intellij.psi.codeStyle;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;

public abstract class PsiBasedFileIndentOptionsProvider extends FileIndentOptionsProvider {
  @Override
  public final CommonCodeStyleSettings.IndentOptions getIndentOptions(Project project, CodeStyleSettings settings, VirtualFile file) {
    PsiFile psiFile = PsiManager.getInstance(project).findFile(file);
    return psiFile != null ? getIndentOptionsByPsiFile(settings, psiFile) : null;
  }

  public abstract CommonCodeStyleSettings.IndentOptions getIndentOptionsByPsiFile(CodeStyleSettings settings, PsiFile file);
}
