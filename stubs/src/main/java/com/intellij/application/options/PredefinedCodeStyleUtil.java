// Stand-in for the platform's PredefinedCodeStyleUtil: whether a project's code style is the one a predefined style
// gives the default settings.
package com.intellij.application.options;

import com.intellij.openapi.project.Project;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.PredefinedCodeStyle;

public final class PredefinedCodeStyleUtil {
  private PredefinedCodeStyleUtil() {
  }

  public static boolean isCodeStyleSet(Project project, PredefinedCodeStyle style) {
    CodeStyleSettings settings = new CodeStyleSettings();
    style.apply(settings);
    return settings.equals(CodeStyle.getSettings(project));
  }
}
