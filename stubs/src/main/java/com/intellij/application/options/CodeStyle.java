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

  /** The indent of the file's code style, in spaces. */
  /** The common settings of the language for the file. */
  public static com.intellij.psi.codeStyle.CommonCodeStyleSettings getLanguageSettings(PsiFile file, com.intellij.lang.Language language) {
    return getSettings(file).getCommonSettings(language);
  }

  public static int getIndentSize(PsiFile file) {
    return getSettings(file).getIndentOptionsByFile(file.getProject(), file.getVirtualFile(), null, false, null).INDENT_SIZE;
  }

  public static <T extends CustomCodeStyleSettings> T getCustomSettings(PsiFile file, Class<T> settingsClass) {
    return getSettings(file).getCustomSettings(settingsClass);
  }
}
