/*
 * Moves a PHP class into another namespace as a refactoring. findUsages gathers one declaration
 * usage, every reference found by a rename-style reference search, and, when enabled, occurrences
 * in strings, comments and plain text. The main-refactoring hook runs a first step on each class
 * usage and sets non-code usages aside. The post-refactoring hook runs a second step, optimizes
 * imports in the files that step reports, then notifies the element listener and registers an undo
 * callback. Both hooks read the class and the destination namespace from the same settings object.
 */
package com.jetbrains.php.refactoring.move.clazz;

import com.intellij.openapi.command.undo.BasicUndoableAction;
import com.intellij.openapi.command.undo.UndoManager;
import com.intellij.openapi.command.undo.UndoableAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.refactoring.listeners.RefactoringElementListener;
import com.intellij.refactoring.listeners.UndoRefactoringElementListener;
import com.intellij.refactoring.ui.UsageViewDescriptorAdapter;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.intellij.refactoring.util.NonCodeUsageInfo;
import com.intellij.usageView.UsageInfo;
import com.intellij.usageView.UsageViewDescriptor;
import com.intellij.usageView.UsageViewUtil;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.refactoring.PhpBaseRefactoringProcessor;
import com.jetbrains.php.refactoring.move.statistics.PhpMoveRefactoringUsageCollector;
import com.jetbrains.php.refactoring.rename.PhpRenameSearchParameters;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpMoveClassProcessor extends PhpBaseRefactoringProcessor {
  private static final Logger LOG = Logger.getInstance(PhpMoveClassProcessor.class);

  /**
   * Supplies the class being moved and its destination namespace to every stage, so all stages act
   * on one class.
   */
  private final PhpMoveClassSettings mySettings;
  /**
   * These two flags only choose whether findNonCodeUsages also looks in strings and comments, and
   * in plain text.
   */
  private final boolean mySearchInStringsAndComments;
  private final boolean mySearchForTextOccurrences;

  public PhpMoveClassProcessor(@NotNull Project project, @NotNull PhpMoveClassSettings settings,
                               boolean searchInStringsAndComments, boolean searchForTextOccurrences) {
    super(project);
    mySettings = settings;
    mySearchInStringsAndComments = searchInStringsAndComments;
    mySearchForTextOccurrences = searchForTextOccurrences;
  }

  /**
   * This form takes an explicit search scope and turns off both non-code searches, so it finds
   * only the declaration and code references.
   */
  public PhpMoveClassProcessor(@NotNull Project project, @NotNull PhpMoveClassSettings settings, SearchScope searchScope) {
    super(project, searchScope);
    mySettings = settings;
    mySearchInStringsAndComments = false;
    mySearchForTextOccurrences = false;
  }

  @Override
  @NotNull
  protected UsageViewDescriptor createUsageViewDescriptor(UsageInfo @NotNull [] usages) {
    return new UsageViewDescriptorAdapter() {
      @Override
      public PsiElement @NotNull [] getElements() {
        return new PsiElement[]{mySettings.getClassForRefactoring()};
      }

      @Override
      public String getProcessedElementsHeader() {
        return getRefactoringName();
      }

      @Override
      public String getCommentReferencesText(int usagesCount, int filesCount) {
        return PhpBundle.message("refactoring.move.class.in.non.code.message");
      }
    };
  }

  /**
   * An invalid class yields no usages, so nothing is moved. Otherwise the collected usages are
   * passed through duplicate removal before they are returned.
   */
  protected UsageInfo @NotNull [] findUsages() {
    PhpClass clazz = mySettings.getClassForRefactoring();
    if (!clazz.isValid()) {
      LOG.warn("Target class psi element is invalid");
      return UsageInfo.EMPTY_ARRAY;
    }

    final List<UsageInfo> result = findClassUsages(clazz, mySettings, myRefactoringScope, mySearchInStringsAndComments, mySearchForTextOccurrences);
    final UsageInfo[] usageInfos = result.toArray(UsageInfo.EMPTY_ARRAY);
    return UsageViewUtil.removeDuplicatedUsages(usageInfos);
  }

  /**
   * Static, so the usages can be collected without a processor instance. The declaration usage is
   * always the first entry, ahead of references and non-code hits.
   */
  public static List<UsageInfo> findClassUsages(PhpClass clazz, PhpMoveClassSettings settings, @NotNull SearchScope scope,
                                                boolean searchInStringsAndComments, boolean searchForTextOccurrences) {
    List<UsageInfo> result = new ArrayList<>();
    // The scope that holds the class's use statements is computed once and shared by the
    // declaration usage and every reference usage.
    final PhpPsiElement scopeHolder = PhpCodeInsightUtil.findScopeForUseOperator(clazz);
    result.add(PhpMoveClassUsageInfoProvider.createDeclarationUsageInfo(scopeHolder, settings));

    final ReferencesSearch.SearchParameters searchParameters = new PhpRenameSearchParameters(clazz, scope);

    for (PsiReference reference : ReferencesSearch.search(searchParameters).asIterable()) {
      final PhpMoveClassUsageInfo info = PhpMoveClassUsageInfoProvider.createReferenceUsageInfo(scopeHolder, settings, reference);
      // The provider may return null for a reference, and such references are left out of the
      // result.
      if (info != null) {
        result.add(info);
      }
    }

    final String fqn = clazz.getFQN();
    // fully qualified name the class will have in the destination namespace
    final StringBuilder fqnBuilder = new StringBuilder();
    // An empty or null namespace leaves no prefix, so the class lands in the global namespace. For
    // example, destination "App\Model" and class "User" give "App\Model\User", while an empty
    // destination gives just "User".
    if (StringUtil.isNotEmpty(settings.getDestinationNamespace())) {
      fqnBuilder.append(settings.getDestinationNamespace()).append("\\");
    }
    fqnBuilder.append(clazz.getName());

    List<UsageInfo> nonCodeUsages = new ArrayList<>();
    // The short name comes from the current FQN and is searched for together with the new fully
    // qualified name built above.
    final String name = PhpLangUtil.toName(fqn);
    findNonCodeUsages(clazz, scope, name, fqnBuilder.toString(), nonCodeUsages, searchInStringsAndComments, searchForTextOccurrences);
    if (!nonCodeUsages.isEmpty()) {
      result.addAll(nonCodeUsages);
    }

    return result;
  }

  @Override
  protected void performMainRefactoring(UsageInfo[] usages) {
    for (UsageInfo usage : usages) {
      // Class usages get their first step here, and non-code usages are kept in the inherited
      // myNonCodeUsageInfos list.
      if (usage instanceof PhpMoveClassUsageInfo) {
        ((PhpMoveClassUsageInfo) usage).firstStepProcess(myProject, mySettings.getDestinationNamespace(), mySettings.getClassForRefactoring());
      }
      else if (usage instanceof NonCodeUsageInfo) {
        myNonCodeUsageInfos.add((NonCodeUsageInfo)usage);
      }
    }
  }

  @Override
  protected void performPostRefactoring(UsageInfo[] usages) {
    final Set<PsiFile> affectedFiles = new HashSet<>();
    // The FQN is read before the second step runs and is later handed to the undo callback as the
    // class's old name.
    final String oldFQN = mySettings.getClassForRefactoring().getFQN();

    // The listener is taken from the transaction for the moved class, and it may be null.
    final RefactoringElementListener listener = getTransaction().getElementListener(mySettings.getClassForRefactoring());
    for (UsageInfo usage : usages) {
      if (usage instanceof PhpMoveClassUsageInfo) {
        try {
          final PsiFile file =
            ((PhpMoveClassUsageInfo)usage).secondStepProcess(myProject, mySettings.getDestinationNamespace(),
                                                             mySettings.getClassForRefactoring());
          if (file != null) {
            affectedFiles.add(file);
          }
        }
        catch (IncorrectOperationException e) {
          CommonRefactoringUtil.showErrorMessage(getRefactoringName(), e.getMessage(), null, myProject);
        }
      }
    }

    // Only files that some second step returned as non-null are optimized, and the set keeps each
    // file once.
    optimizeImports(affectedFiles);
    fireListener(listener, oldFQN);

    PhpMoveRefactoringUsageCollector.triggerMoveRefactoringFinished(myProject, "move.class");
  }

  /**
   * A null listener means there is nothing to notify and no undo action is registered.
   */
  private void fireListener(@Nullable RefactoringElementListener listener, @NotNull String oldFQN) {
    if (listener != null) {
      listener.elementMoved(mySettings.getClassForRefactoring());

      final UndoableAction action = new BasicUndoableAction(){
        @Override
        public void undo() {
          // Undo reports the old FQN only to listeners that support undo, and redo does nothing.
          if (listener instanceof UndoRefactoringElementListener) {
            ((UndoRefactoringElementListener)listener).undoElementMovedOrRenamed(mySettings.getClassForRefactoring(), oldFQN);
          }
        }

        @Override
        public void redo() {

        }
      };
      // The action is registered with the project's undo manager, so undoing the command also runs
      // the listener callback above.
      UndoManager.getInstance(myProject).undoableActionPerformed(action);
    }
  }

  @Override
  @NotNull
  protected String getCommandName() {
    return getRefactoringName();
  }

  /**
   * The localized title is shared by the usage view header and the command name.
   */
  @NlsContexts.DialogTitle
  public static String getRefactoringName() {
    return PhpBundle.message("refactoring.move.class.name");
  }
}
