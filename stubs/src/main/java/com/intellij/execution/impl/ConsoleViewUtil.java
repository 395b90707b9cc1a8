// Stand-in for the platform's ConsoleViewUtil: prints text into a console highlighted as a file type would be. This host's consoles keep
// plain text, so it is printed as normal output.
package com.intellij.execution.impl;

import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.openapi.fileTypes.FileType;

import org.jetbrains.annotations.NotNull;

public final class ConsoleViewUtil {
  private ConsoleViewUtil() {
  }

  /** Sets the editor up as a console: this host's editors have no gutter areas to show or hide, so only the gutter is left plain. */
  public static void setupConsoleEditor(@NotNull com.intellij.openapi.editor.ex.EditorEx editor, boolean foldingOutlineShown,
                                        boolean lineMarkerAreaShown) {
    editor.getGutterComponentEx().setPaintBackground(false);
  }

  public static void printAsFileType(@NotNull ConsoleView console, @NotNull String text, @NotNull FileType fileType) {
    console.print(text, ConsoleViewContentType.NORMAL_OUTPUT);
  }
}
