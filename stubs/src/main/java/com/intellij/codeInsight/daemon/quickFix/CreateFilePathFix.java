// Stand-in for the platform's CreateFilePathFix: the fix of a path that names no file: makes the empty file (on disk)
// in the first folder of its location.
package com.intellij.codeInsight.daemon.quickFix;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.psi.PsiElement;
import com.intellij.util.IncorrectOperationException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class CreateFilePathFix implements LocalQuickFix {
  private final NewFileLocation myLocation;
  private final boolean myDirectory;

  public CreateFilePathFix(PsiElement psiElement, NewFileLocation newFileLocation) {
    this(newFileLocation, false);
  }

  protected CreateFilePathFix(NewFileLocation newFileLocation, boolean directory) {
    myLocation = newFileLocation;
    myDirectory = directory;
  }

  @Override
  public String getFamilyName() {
    return (myDirectory ? "Create directory " : "Create file ") + myLocation.getNewFileName();
  }

  @Override
  public boolean startInWriteAction() {
    return false;
  }

  @Override
  public void applyFix(Project project, ProblemDescriptor descriptor) {
    // This stub writes the file straight to disk in the first folder and opens nothing, unlike the
    // platform's fix, which creates it in the virtual file system and opens it.
    Path path = myLocation.getDirectories().get(0).getDirectory().getVirtualFile().toNioPath().resolve(myLocation.getNewFileName());
    try {
      if (myDirectory) Files.createDirectories(path);
      else Files.createFile(path);
    }
    catch (IOException e) {
      throw new IncorrectOperationException(e.getMessage());
    }
    LocalFileSystem.getInstance().refreshAndFindFileByPath(path.toString());
  }
}
