/*
 * Moves a group of PHP classes, plus any non-PHP files dragged with them, as one refactoring.
 * findUsages collects usages for each class, performMainRefactoring runs the first rewrite step on
 * each usage, and performPostRefactoring runs the second step. performPostRefactoring then
 * relocates the non-PHP files, deletes source directories left empty, optimizes imports and
 * flushes postponed formatting in the touched files. All three stages look up a class's settings
 * in the same map by its fully qualified name, so every moved class needs an entry there.
 */
package com.jetbrains.php.refactoring.move.dnd;

import com.intellij.ide.projectView.impl.ProjectRootsUtil;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.SearchScope;
import com.intellij.refactoring.move.MoveMultipleElementsViewDescriptor;
import com.intellij.refactoring.move.moveFilesOrDirectories.MoveFilesOrDirectoriesUtil;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.intellij.refactoring.util.NonCodeUsageInfo;
import com.intellij.usageView.UsageInfo;
import com.intellij.usageView.UsageViewDescriptor;
import com.intellij.usageView.UsageViewUtil;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.refactoring.PhpBaseRefactoringProcessor;
import com.jetbrains.php.refactoring.PhpFileCreationInfo;
import com.jetbrains.php.refactoring.PhpFileCreator;
import com.jetbrains.php.refactoring.move.clazz.PhpMoveClassProcessor;
import com.jetbrains.php.refactoring.move.clazz.PhpMoveClassSettings;
import com.jetbrains.php.refactoring.move.clazz.PhpMoveClassUsageInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class PhpMoveClassesDragAndDropProcessor extends PhpBaseRefactoringProcessor {
  private final Collection<PsiDirectory> mySourceDirs;
  private final Collection<PhpClass> myClassesToMove;
  /**
   * Keyed by the string returned from PhpClass.getFQN, which must match
   * PhpMoveClassUsageInfo.getMovedClassFQN for the lookups in both refactoring steps to succeed.
   */
  private final Map<String, PhpMoveClassSettings> myClassFqnToSettings;
  /**
   * Each non-PHP file maps to a relative path and a base directory, which moveFile combines into
   * its new parent directory.
   */
  private final Map<PsiFile, PhpFileCreationInfo> myNonPhpFilesToPathMappings;
  private final boolean mySearchInStringsAndComments;
  private final boolean mySearchForTextOccurrences;

  public PhpMoveClassesDragAndDropProcessor(@NotNull final Project project,
                                            @NotNull final Collection<PsiDirectory> sourceDirs,
                                            @NotNull final Collection<PhpClass> classesToMove,
                                            @NotNull final Map<String, PhpMoveClassSettings> classFqnToSettings,
                                            @NotNull final Map<PsiFile, PhpFileCreationInfo> nonPhpFilesToMove,
                                            final SearchScope scope, final boolean searchInStringsAndComments,
                                            final boolean searchForTextOccurrences) {
    super(project, scope);
    mySourceDirs = sourceDirs;
    myNonPhpFilesToPathMappings = nonPhpFilesToMove;
    myClassesToMove = classesToMove;
    mySearchInStringsAndComments = searchInStringsAndComments;
    mySearchForTextOccurrences = searchForTextOccurrences;
    myClassFqnToSettings = classFqnToSettings;
  }

  @NotNull
  @Override
  protected UsageViewDescriptor createUsageViewDescriptor(UsageInfo @NotNull [] usages) {
    // Only the first settings entry's namespace is shown, even when classes go to different
    // namespaces.
    String targetName = ContainerUtil.getFirstItem(myClassFqnToSettings.values()).getDestinationNamespace();
    return new MoveMultipleElementsViewDescriptor(myClassesToMove.toArray(PsiElement.EMPTY_ARRAY), targetName);
  }

  @Override
  protected UsageInfo @NotNull [] findUsages() {
    List<UsageInfo> result = new ArrayList<>();
    for (PhpClass clazz : myClassesToMove) {
      final PhpMoveClassSettings settings = myClassFqnToSettings.get(clazz.getFQN());
      result.addAll(PhpMoveClassProcessor.findClassUsages(clazz, settings, myRefactoringScope, mySearchInStringsAndComments, mySearchForTextOccurrences));
    }
    // Usages found for different classes can coincide, so duplicates are dropped and each usage is
    // processed once.
    return UsageViewUtil.removeDuplicatedUsages(result.toArray(UsageInfo.EMPTY_ARRAY));
  }

  @Override
  protected void performMainRefactoring(UsageInfo[] usages) {
    // First of two passes: each class usage is rewritten here against its own class's destination,
    // and the second step runs later in performPostRefactoring.
    for (UsageInfo usage : usages) {
      if (usage instanceof PhpMoveClassUsageInfo) {
        PhpMoveClassSettings settings = myClassFqnToSettings.get(((PhpMoveClassUsageInfo)usage).getMovedClassFQN());
        ((PhpMoveClassUsageInfo)usage).firstStepProcess(myProject, settings.getDestinationNamespace(), settings.getClassForRefactoring());
      } else if (usage instanceof NonCodeUsageInfo) {
        // Text and comment matches are not edited here; they are gathered into the base class's
        // myNonCodeUsageInfos list.
        myNonCodeUsageInfos.add((NonCodeUsageInfo)usage);
      }
    }
  }

  @Override
  protected void performPostRefactoring(final UsageInfo[] usages) {
    // A set, so a file touched by several usages is optimized and formatted only once.
    Set<PsiFile> affectedFiles = new HashSet<>();
    for (UsageInfo usage : usages) {
      if (usage instanceof PhpMoveClassUsageInfo) {
        // A failure on one usage shows an error and the loop continues with the remaining usages.
        try {
          final PhpMoveClassSettings settings = myClassFqnToSettings.get(((PhpMoveClassUsageInfo)usage).getMovedClassFQN());
          String namespace = settings.getDestinationNamespace();
          PsiFile file = ((PhpMoveClassUsageInfo)usage).secondStepProcess(myProject, namespace, settings.getClassForRefactoring());
          // Only files returned by the second step get import optimization and formatting.
          if (file != null) {
            affectedFiles.add(file);
          }
        }
        catch (IncorrectOperationException e) {
          CommonRefactoringUtil.showErrorMessage(PhpBundle.message("refactoring.move.classes.dnd.name"), e.getMessage(), null, myProject);
        }
      }
    }

    // Non-PHP files are moved before the directory cleanup, so folders they leave empty can be
    // deleted too.
    for (Map.Entry<PsiFile, PhpFileCreationInfo> fileToPathMapping : myNonPhpFilesToPathMappings.entrySet()) {
      moveFile(fileToPathMapping.getKey(), fileToPathMapping.getValue());
    }
    removeEmptySourceDirs(mySourceDirs.toArray(PsiDirectory.EMPTY_ARRAY));
    // Imports are optimized before postponed formatting is flushed into the documents.
    optimizeImports(affectedFiles);
    doPostponedFormatting(affectedFiles);
  }

  public static void moveFile(PsiFile file, PhpFileCreationInfo fileConfiguration) {
    // Backslashes become forward slashes before splitting, so "assets\css" yields the segments
    // "assets" and "css" on any platform.
    final List<String> path = StringUtil.split(FileUtil.toSystemIndependentName(fileConfiguration.getRelativePath()), "/");
    // The segment chain is resolved under the base directory through PhpFileCreator, and the
    // result becomes the file's new parent.
    final PsiDirectory parentDir = PhpFileCreator.createDirectory(path, fileConfiguration.getBaseDirectory());
    MoveFilesOrDirectoriesUtil.doMoveFile(file, parentDir);
  }

  /**
   * Recurses into subdirectories first, so a parent whose only children were empty folders is
   * itself empty and removable within the same pass.
   */
  private static void removeEmptySourceDirs(@NotNull PsiDirectory @NotNull [] sourceDirs) {
    for (PsiDirectory dir : sourceDirs) {
      // Skips directories that are no longer valid, for example ones already deleted.
      if (dir.isValid()) {
        removeEmptySourceDirs(dir.getSubdirectories());
        // Source roots, folders that still hold files or subfolders, and read-only folders are
        // kept.
        if (!ProjectRootsUtil.isSourceRoot(dir) &&
            dir.getFiles().length == 0 &&
            dir.getSubdirectories().length == 0 &&
            dir.isWritable()) {
          dir.delete();
        }
      }
    }
  }

  @Override
  protected boolean forceOptimizeImports() {
    return true;
  }

  /**
   * Runs the PSI edits still pending on each affected file's document and unblocks it; files
   * without a document are skipped.
   */
  private static void doPostponedFormatting(@NotNull final Collection<@NotNull PsiFile> affectedFiles) {
    for (PsiFile file : affectedFiles) {
      Project project = file.getProject();
      Document document = PsiDocumentManager.getInstance(project).getDocument(file);
      if (document != null) {
        PsiDocumentManager.getInstance(project).doPostponedOperationsAndUnblockDocument(document);
      }
    }
  }

  @NotNull
  @Override
  protected String getCommandName() {
    // The same bundle key also titles the error dialog shown in performPostRefactoring.
    return PhpBundle.message("refactoring.move.classes.dnd.name");
  }
}
