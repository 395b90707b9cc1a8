// Stand-in for the platform's CodeStyle: the code style settings of a project or of a file's project.
package com.intellij.application.options;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CodeStyleSettingsManager;

public final class CodeStyle {
  public static CodeStyleSettings getSettings(Project project) {
    return CodeStyleSettingsManager.getInstance(project).getMainProjectCodeStyle();
  }

  public static CodeStyleSettings getSettings(PsiFile file) {
    return getSettings(file.getProject());
  }
}
