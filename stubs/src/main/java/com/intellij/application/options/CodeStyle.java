// Stand-in for the platform's CodeStyle: the code style settings of a project or of a file's project.
package com.intellij.application.options;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CodeStyleSettingsManager;
import com.intellij.psi.codeStyle.CustomCodeStyleSettings;

public final class CodeStyle {
  public static CodeStyleSettings getSettings(Project project) {
    return CodeStyleSettingsManager.getInstance(project).getMainProjectCodeStyle();
  }

  public static CodeStyleSettings getSettings(PsiFile file) {
    return getSettings(file.getProject());
  }

  public static <T extends CustomCodeStyleSettings> T getCustomSettings(PsiFile file, Class<T> settingsClass) {
    return getSettings(file).getCustomSettings(settingsClass);
  }
}
