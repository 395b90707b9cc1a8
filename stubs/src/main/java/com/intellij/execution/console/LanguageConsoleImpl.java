// Stand-in for the platform's LanguageConsoleImpl: a console whose input is a file in the console's language, edited in its own editor.
package com.intellij.execution.console;

import com.intellij.execution.impl.ConsoleViewImpl;
import com.intellij.lang.Language;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.impl.DocumentImpl;
import com.intellij.openapi.editor.impl.EditorImpl;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;

public class LanguageConsoleImpl extends ConsoleViewImpl implements LanguageConsoleView {
  private final Project myProject;
  private final VirtualFile myVirtualFile;
  private final PsiFile myFile;
  private final Editor myConsoleEditor;
  private boolean myEditable = true;

  public LanguageConsoleImpl(@NotNull Project project, @NotNull VirtualFile virtualFile, @NotNull PsiFile file) {
    super(project, true);
    myProject = project;
    myVirtualFile = virtualFile;
    myFile = file;
    Document document = PsiDocumentManager.getInstance(project).getDocument(file);
    myConsoleEditor = new EditorImpl(document != null ? document : new DocumentImpl(file.getText()), project);
  }

  @Override
  public @NotNull Project getProject() {
    return myProject;
  }

  @Override
  public @NotNull PsiFile getFile() {
    return myFile;
  }

  @Override
  public @NotNull VirtualFile getVirtualFile() {
    return myVirtualFile;
  }

  @Override
  public @NotNull Editor getCurrentEditor() {
    return myConsoleEditor;
  }

  @Override
  public boolean isEditable() {
    return myEditable;
  }

  @Override
  public void setEditable(boolean editable) {
    myEditable = editable;
  }
}
