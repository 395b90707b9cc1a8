// Stand-in for the platform's CodeStyleSettings: one set of indent options used for every file.
package com.intellij.psi.codeStyle;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;

public class CodeStyleSettings {
  public final CommonCodeStyleSettings.IndentOptions OTHER_INDENT_OPTIONS = new CommonCodeStyleSettings.IndentOptions();

  /** The indent options of the file (the callback, asked for in the platform when they are computed later, is unused). */
  public CommonCodeStyleSettings.IndentOptions getIndentOptionsByFile(Project project, VirtualFile file, TextRange formatRange,
                                                                      boolean ignoreDocOptions, Object callback) {
    return OTHER_INDENT_OPTIONS;
  }
}
