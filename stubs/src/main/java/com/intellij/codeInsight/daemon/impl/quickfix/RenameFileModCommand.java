// Stand-in for the platform's RenameFileModCommand: renames the context's file, offered when the name differs and
// its folder has no file of the new name.
package com.intellij.codeInsight.daemon.impl.quickfix;

import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.ModCommand;
import com.intellij.modcommand.ModCommandAction;
import com.intellij.modcommand.Presentation;
import com.intellij.openapi.application.WriteAction;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;

public class RenameFileModCommand implements ModCommandAction {
  private final String myNewFileName;

  public RenameFileModCommand(String newFileName) {
    myNewFileName = newFileName;
  }

  @Override
  public String getFamilyName() {
    return "Rename file";
  }

  @Override
  public Presentation getPresentation(ActionContext context) {
    PsiFile file = context.file();
    if (file == null || myNewFileName.equals(file.getName())) return null;
    PsiDirectory directory = file.getContainingDirectory();
    if (directory != null && directory.findFile(myNewFileName) != null) return null;
    return Presentation.of("Rename file to " + myNewFileName);
  }

  @Override
  public ModCommand perform(ActionContext context) {
    PsiFile file = context.file();
    return (project, editor) -> WriteAction.run(() -> file.setName(myNewFileName));
  }
}
