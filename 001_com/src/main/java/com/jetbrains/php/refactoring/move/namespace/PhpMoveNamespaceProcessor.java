/*
 * Moves one or more PHP namespaces under a new namespace name as an IDE refactoring. findUsages
 * passes the namespaces, the refactoring scope, the target name, the old-to-new file path map and
 * both search flags to PhpMoveNamespaceUsageSearcher. performMainRefactoring then applies each
 * namespace usage found, gathers the files those edits touched, and adds non-code usages to the
 * base class's list. After the edits it completes pending dumb-mode tasks, optimizes imports in
 * the touched files and records a finish event.
 */
package com.jetbrains.php.refactoring.move.namespace;

import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.refactoring.util.NonCodeUsageInfo;
import com.intellij.usageView.UsageInfo;
import com.intellij.usageView.UsageViewDescriptor;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.refactoring.PhpBaseRefactoringProcessor;
import com.jetbrains.php.refactoring.PhpFileCreationInfo;
import com.jetbrains.php.refactoring.move.statistics.PhpMoveRefactoringUsageCollector;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class PhpMoveNamespaceProcessor extends PhpBaseRefactoringProcessor {
  private final @NotNull String myNewNamespaceName;
  private final @NotNull Collection<PhpNamespace> myNamespaces;
  /**
   * Keyed by old relative path, per the constructor parameter name; passed unchanged to the usage
   * searcher.
   */
  private final @NotNull Map<String, PhpFileCreationInfo> myOldPathToNew;
  private final boolean mySearchInStringsAndComments;
  private final boolean mySearchForTextOccurrences;

  protected PhpMoveNamespaceProcessor(@NotNull Project project,
                                      @NotNull Collection<PhpNamespace> namespace,
                                      @NotNull String newNamespaceName,
                                      @NotNull Map<String, PhpFileCreationInfo> oldRelativePathToNew, boolean searchInStringsAndComments,
                                      boolean searchForTextOccurrences) {
    super(project);
    myNamespaces = namespace;
    myNewNamespaceName = newNamespaceName;
    myOldPathToNew = oldRelativePathToNew;
    mySearchInStringsAndComments = searchInStringsAndComments;
    mySearchForTextOccurrences = searchForTextOccurrences;
  }

  @Override
  @NotNull
  protected UsageViewDescriptor createUsageViewDescriptor(final UsageInfo @NotNull [] usages) {
    // Reports no processed elements; the three messages are fixed text and ignore the usage and
    // file counts.
    return new UsageViewDescriptor() {
      @Override
      public PsiElement @NotNull [] getElements() {
        return PsiElement.EMPTY_ARRAY;
      }

      @Override
      public String getProcessedElementsHeader() {
        return PhpBundle.message("refactoring.move.namespace.header.message");
      }

      @Override
      public @NotNull String getCodeReferencesText(final int usagesCount, final int filesCount) {
        return PhpBundle.message("refactoring.move.namespace.message");
      }

      @Override
      public @NotNull String getCommentReferencesText(final int usagesCount, final int filesCount) {
        return PhpBundle.message("refactoring.move.namespace.in.non.code.message");
      }
    };
  }

  @Override
  protected UsageInfo @NotNull [] findUsages() {
    // The scope comes from the base class field, so the search covers only what that scope allows.
    return PhpMoveNamespaceUsageSearcher.getInstance(myProject).findUsages(myNamespaces,
                                                                           myRefactoringScope,
                                                                           myNewNamespaceName,
                                                                           myOldPathToNew,
                                                                           mySearchInStringsAndComments,
                                                                           mySearchForTextOccurrences);
  }

  @Override
  protected void performMainRefactoring(UsageInfo[] usages) {
    // A set of smart pointers counts a file once even if it has several usages, and a pointer can
    // still resolve after later edits change the PSI.
    Set<SmartPsiElementPointer<PsiFile>> affectedFiles = new HashSet<>();
    for (UsageInfo usage : usages) {
      // Each namespace usage applies its own edit; only these usages add files to the import
      // cleanup.
      if (usage instanceof PhpMoveNamespaceUsage) {
        ((PhpMoveNamespaceUsage)usage).performRefactoring();

        PsiFile file = usage.getFile();
        // Usages with no file, or whose file is no longer valid after the edit, are left out of
        // import optimization.
        if (file != null && file.isValid()) {
          affectedFiles.add(SmartPointerManager.getInstance(myProject).createSmartPsiElementPointer(file));
        }
      }
      else if (usage instanceof NonCodeUsageInfo) {
        // Non-code usages are not edited here; they are only kept in the base class's list.
        myNonCodeUsageInfos.add((NonCodeUsageInfo)usage);
      }
    }

    // Dumb-mode tasks submitted during the edits are completed first, so import optimization runs
    // after them.
    DumbService.getInstance(myProject).completeJustSubmittedTasks();
    // mapNotNull drops pointers whose file no longer resolves, so only surviving files are
    // optimized.
    optimizeImports(ContainerUtil.mapNotNull(affectedFiles, pointer -> pointer.getElement()));

    // Logged only after all edits and the import cleanup have run.
    PhpMoveRefactoringUsageCollector.triggerMoveRefactoringFinished(myProject, "move.namespace");
  }

  @Override
  protected @NotNull String getCommandName() {
    // The command name comes from the delegate, so both use the same refactoring title.
    return PhpMoveNamespaceDelegate.getRefactoringNameText();
  }
}
