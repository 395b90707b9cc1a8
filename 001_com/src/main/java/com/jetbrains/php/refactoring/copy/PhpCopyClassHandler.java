/*
 * Copies and pastes a PHP file that holds a single class, giving the copy a new class name and
 * namespace. canCopy admits only such files. The instance doCopy asks for the name and namespace
 * in a dialog run inside a command. The static doCopy then copies the file, renames the class,
 * points the copy's references to the original at the copy, and runs the move-class processor to
 * set the namespace. While indexes are being built, the user may instead copy the file unchanged.
 */
package com.jetbrains.php.refactoring.copy;

import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.LocalSearchScope;
import com.intellij.refactoring.SkipOverwriteChoice;
import com.intellij.refactoring.copy.CopyFilesOrDirectoriesHandler;
import com.intellij.refactoring.copy.CopyHandlerDelegateBase;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;
import com.jetbrains.php.refactoring.PhpFileCreationInfo;
import com.jetbrains.php.refactoring.move.clazz.PhpMoveClassProcessor;
import com.jetbrains.php.refactoring.move.clazz.PhpMoveClassSettings;
import com.jetbrains.php.refactoring.move.dnd.PhpMoveClassesDragAndDropHandlerDelegate;
import com.jetbrains.php.roots.PhpNamespaceCompositeProvider;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Handles context menu actions "Copy" and "Paste" for PHP classes.
 */
public final class PhpCopyClassHandler extends CopyHandlerDelegateBase {

  @Override
  public boolean canCopy(PsiElement[] elements, boolean fromUpdate) {
    // Exactly one PhpFile must be selected, and the single-class check gets a fresh empty set on
    // every call.
    return elements.length == 1
           && elements[0] instanceof PhpFile file
           && PhpMoveClassesDragAndDropHandlerDelegate.isValidSingleClassFile(file, new HashSet<>());
  }

  /**
   * @param elements Always of length 1: the single PHP file to copy. Previously validated.
   * @see com.jetbrains.php.refactoring.move.dnd.PhpMoveClassesDragAndDropHandlerDelegate#isValidSingleClassFile
   */
  @Override
  public void doCopy(PsiElement[] elements, PsiDirectory defaultTargetDirectory) {
    final PhpFile file = (PhpFile)elements[0];
    // Takes the first top-level definition that is a PhpClass; canCopy's validation is what keeps
    // this from being null.
    final PhpClass originalClass = (PhpClass)ContainerUtil.find(file.getTopLevelDefs().values(), PhpClass.INSTANCEOF);

    // A paste with no target directory puts the copy next to the source file.
    if (defaultTargetDirectory == null) {
      defaultTargetDirectory = file.getContainingDirectory();
    }

    final Project project = defaultTargetDirectory.getProject();

    // In dumb mode the namespace suggestion and reference rebinding can't run. The user may copy
    // the file as is, and the method returns whether or not they accept.
    if (DumbService.isDumb(project)) { // dumb during indexing
      final int copyDumb =
        Messages.showYesNoDialog(project, PhpBundle.message("copy.handler.is.dumb.during.indexing"),
                                 getActionName(elements), Messages.getQuestionIcon());
      if (copyDumb == Messages.YES) {
        CopyFilesOrDirectoriesHandler.copyAsFiles(elements, defaultTargetDirectory, project);
      }
      return;
    }

    final PsiDirectory targetDirectory = defaultTargetDirectory;

    // The dialog and all edits run as one command named after the action, so they are grouped as a
    // single step.
    CommandProcessor.getInstance().executeCommand(project, () -> {
      final String suggestedNamespace =
        ContainerUtil.getFirstItem(PhpNamespaceCompositeProvider.INSTANCE.suggestNamespaces(targetDirectory));
      // Only the first suggested namespace seeds the dialog; with none, the copy ends silently.
      if (suggestedNamespace == null) {
        return;
      }

      final PhpCopyClassDialog dialog = new PhpCopyClassDialog(project, originalClass, suggestedNamespace,
                                                               targetDirectory.getVirtualFile());
      if (dialog.showAndGet()) {
        final String targetName = dialog.getClassName();
        final String targetNamespace = dialog.getNamespaceName();
        final PhpFileCreationInfo fileCreationInfo = dialog.getCreationInfo();
        // A null creation info ends the command with nothing copied.
        if (fileCreationInfo == null) {
          return;
        }

        doCopy(project, file, originalClass, targetName, targetNamespace, fileCreationInfo);
      }
    }, getActionName(elements), null);
  }

  /**
   * Performs the copy with no dialog except the overwrite prompt, so tests can call it directly.
   */
  @VisibleForTesting
  public static void doCopy(@NotNull Project project,
                            @NotNull PhpFile file,
                            @NotNull PhpClass originalClass,
                            @NotNull String targetName,
                            @NotNull String targetNamespace,
                            @NotNull PhpFileCreationInfo fileCreationInfo) {
    final @NlsSafe String copiedFileName = fileCreationInfo.getFileName();
    // Finding or creating the target directory may change the file system, so it runs in a write
    // action.
    final PsiDirectory targetDirectory = WriteAction.compute(() -> fileCreationInfo.findOrCreateTargetDirectory());

    // Stops when a file with this name exists and the user did not choose to overwrite.
    if (checkFileExists(targetDirectory, copiedFileName)) {
      return;
    }

    PhpMoveClassSettings copySettings = WriteAction.compute(() -> {
      final PsiFile fileWithSameName = targetDirectory.findFile(copiedFileName);
      // If the same-named file is the source file itself, no copy is made and the original class
      // is handed to the processor for the namespace change.
      if (!file.equals(fileWithSameName)) {
        if (fileWithSameName != null) {
          // A different file with the target name is deleted first so copyFileFrom can create the
          // new file under that name.
          fileWithSameName.delete();
        }

        final PhpFile copiedFile = (PhpFile)targetDirectory.copyFileFrom(copiedFileName, file);
        final PhpClass copiedClass = (PhpClass)ContainerUtil.getOnlyItem(
          ContainerUtil.filter(copiedFile.getTopLevelDefs().values(), PhpClass.INSTANCEOF));
        // getOnlyItem gives null when the copy holds zero or several classes; the null then ends
        // the static doCopy below.
        if (copiedClass == null) {
          return null;
        }

        copiedClass.setName(targetName);
        // The rename comes before rebinding, so references are bound to the class under its new
        // name.
        rebindReferencesFromOriginalToCopy(originalClass, copiedClass);

        return new PhpMoveClassSettings(copiedClass, targetNamespace, false, false);
      }
      else {
        return new PhpMoveClassSettings(originalClass, targetNamespace, false, false);
      }
    });
    if (copySettings == null) {
      return;
    }

    // Limits the processor's reference search to the class itself, so usages elsewhere keep
    // pointing at the original.
    final LocalSearchScope searchScope = new LocalSearchScope(copySettings.getClassForRefactoring());
    new PhpMoveClassProcessor(project, copySettings, searchScope).run();
  }

  private static boolean checkFileExists(@NotNull PsiDirectory targetDirectory, @NotNull @NlsSafe String fileName) {
    final PsiFile fileWithSameName = targetDirectory.findFile(fileName);
    if (fileWithSameName == null) {
      return false;
    }

    final String title = PhpBundle.message("refactoring.copy.class.name");
    final SkipOverwriteChoice choice = SkipOverwriteChoice.askUser(targetDirectory, fileName, title, false);

    // True means abort: any choice other than OVERWRITE or OVERWRITE_ALL, cancel included, stops
    // the copy.
    return choice != SkipOverwriteChoice.OVERWRITE && choice != SkipOverwriteChoice.OVERWRITE_ALL;
  }

  /**
   * Finds references inside the copy that still resolve to the original, such as a return type
   * naming the class itself, and binds them to the copy. They are collected first and bound
   * afterwards, because binding rewrites the tree being visited.
   */
  private static void rebindReferencesFromOriginalToCopy(@NotNull PhpClass originalClass, @NotNull PhpClass copiedClass) {
    List<ClassReference> referencesToUpdate = new ArrayList<>();
    copiedClass.accept(new PhpRecursiveElementVisitor() {
      @Override
      public void visitPhpClassReference(ClassReference classReference) {
        // The super call keeps the recursion going into nested elements.
        super.visitPhpClassReference(classReference);

        if (classReference.isReferenceTo(originalClass)) { // originalClass is actually outside
          referencesToUpdate.add(classReference);          // bindToElement() modifies tree for copiedClass
        }
      }
    });

    referencesToUpdate.forEach(r -> r.bindToElement(copiedClass));      // bindToElement() can't be executed inside visitor
  }

  @Nls(capitalization = Nls.Capitalization.Title)
  @NotNull
  @Override
  public String getActionName(PsiElement[] elements) {
    return PhpBundle.message("refactoring.copy.class.name");
  }

  @Override
  public void doClone(PsiElement element) {
  }
}
