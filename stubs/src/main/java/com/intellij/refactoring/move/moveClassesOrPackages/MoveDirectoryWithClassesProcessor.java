// Stand-in for the platform's MoveDirectoryWithClassesProcessor: moves folders with all they hold (files and
// subfolders, the files' text as their documents hold it) into the target folder that each one's wrapper names,
// creating it where it is missing, and deletes the emptied folders.
package com.intellij.refactoring.move.moveClassesOrPackages;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;
import com.intellij.refactoring.BaseRefactoringProcessor;
import com.intellij.refactoring.move.MoveCallback;
import com.intellij.refactoring.move.MoveMultipleElementsViewDescriptor;
import com.intellij.refactoring.move.moveFilesOrDirectories.MoveFilesOrDirectoriesUtil;
import com.intellij.usageView.UsageInfo;
import com.intellij.usageView.UsageViewDescriptor;
import com.intellij.util.IncorrectOperationException;

import java.io.IOException;

public class MoveDirectoryWithClassesProcessor extends BaseRefactoringProcessor {
  private final PsiDirectory[] myDirectories;
  private final PsiDirectory myTargetDirectory;

  public MoveDirectoryWithClassesProcessor(Project project, PsiDirectory[] directories, PsiDirectory targetDirectory,
                                           boolean searchInComments, boolean searchInNonJavaFiles, boolean includeSelf,
                                           MoveCallback moveCallback) {
    // Unlike the platform's processor, this one ignores the search flags, includeSelf and
    // moveCallback, so the callback is never told; findUsages gives nothing, so no references are
    // updated.
    super(project);
    myDirectories = directories;
    myTargetDirectory = targetDirectory;
  }

  /** Where the folder's content goes: a folder of its name in the target folder. */
  public TargetDirectoryWrapper getTargetDirectory(PsiDirectory dir) {
    return new TargetDirectoryWrapper(myTargetDirectory, dir.getName());
  }

  protected String getTargetName() {
    return myTargetDirectory.getName();
  }

  @Override
  protected UsageViewDescriptor createUsageViewDescriptor(UsageInfo[] usages) {
    return new MoveMultipleElementsViewDescriptor(myDirectories, getTargetName());
  }

  @Override
  protected UsageInfo[] findUsages() {
    return UsageInfo.EMPTY_ARRAY;
  }

  @Override
  protected void performRefactoring(UsageInfo[] usages) {
    for (PsiDirectory directory : myDirectories) {
      PsiDirectory target = getTargetDirectory(directory).findOrCreateTargetDirectory();
      if (!target.equals(directory)) move(directory, target);
    }
  }

  private static void move(PsiDirectory directory, PsiDirectory target) {
    for (PsiFile file : directory.getFiles()) MoveFilesOrDirectoriesUtil.doMoveFile(file, target);
    for (PsiDirectory subdirectory : directory.getSubdirectories()) {
      move(subdirectory, new TargetDirectoryWrapper(target, subdirectory.getName()).findOrCreateTargetDirectory());
    }
    try {
      directory.getVirtualFile().delete(MoveDirectoryWithClassesProcessor.class);
    }
    catch (IOException e) {
      throw new IncorrectOperationException(e.getMessage(), e);
    }
  }

  @Override
  protected String getCommandName() {
    return "Move directories";
  }

  /** A folder by its parent and its path under it, made when it is first needed. */
  public static class TargetDirectoryWrapper {
    private final PsiDirectory myParentDirectory;
    private final String myRelativePath;

    public TargetDirectoryWrapper(PsiDirectory parentDirectory, String relativePath) {
      myParentDirectory = parentDirectory;
      myRelativePath = relativePath;
    }

    public PsiDirectory findOrCreateTargetDirectory() {
      PsiDirectory existing = myParentDirectory.findSubdirectory(myRelativePath);
      return existing != null ? existing : myParentDirectory.createSubdirectory(myRelativePath);
    }
  }
}
