// Stand-in for the platform's LanguageConsoleView: a console with an input editor in some language (a REPL).
package com.intellij.execution.console;

import com.intellij.execution.ui.ConsoleView;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;

public interface LanguageConsoleView extends ConsoleView {
  @NotNull
  Project getProject();

  @NotNull
  PsiFile getFile();

  @NotNull
  VirtualFile getVirtualFile();

  @NotNull
  Editor getCurrentEditor();

  boolean isEditable();

  void setEditable(boolean editable);
}
