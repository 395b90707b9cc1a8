/*
 * Base processor for PHP refactorings, plus a search for non-code text occurrences of a class
 * name. performRefactoring calls the subclass's performMainRefactoring, then renames whatever
 * non-code usages were gathered in myNonCodeUsageInfos, then calls performPostRefactoring. For
 * namespace-qualified names, the search also finds backslash-escaped spellings and short-name hits
 * that turn out to be preceded by the full qualifier. optimizeImports first builds per-file
 * optimizer runnables under a cancellable progress dialog, then applies them all in one write
 * action.
 */
package com.jetbrains.php.refactoring;

import com.intellij.codeInsight.CodeInsightBundle;
import com.intellij.codeInsight.actions.LastRunReformatCodeOptionsProvider;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Segment;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.SearchScope;
import com.intellij.refactoring.BaseRefactoringProcessor;
import com.intellij.refactoring.rename.RenameUtil;
import com.intellij.refactoring.util.NonCodeUsageInfo;
import com.intellij.refactoring.util.TextOccurrencesUtil;
import com.intellij.usageView.UsageInfo;
import com.intellij.util.SmartList;
import com.jetbrains.php.codeInsight.PhpImportOptimizer;
import com.jetbrains.php.lang.PhpLangUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpBaseRefactoringProcessor extends BaseRefactoringProcessor {
  /**
   * Entries added here are renamed by performRefactoring only after performMainRefactoring has
   * run, so subclasses can still add to it during the main step.
   */
  protected List<NonCodeUsageInfo> myNonCodeUsageInfos = new SmartList<>();

  protected PhpBaseRefactoringProcessor(Project project) {
    super(project);
  }

  public PhpBaseRefactoringProcessor(Project project, SearchScope scope) {
    super(project, scope, null);
  }

  /**
   * Like TextOccurrencesUtil.findNonCodeUsages, but for qualified names also finds escaped and short-name occurrences
   */
  public static void findNonCodeUsages(@NotNull PsiElement searchTarget,
                                       @NotNull SearchScope searchScope,
                                       @NotNull String stringToSearch,
                                       @NotNull String newClassName,
                                       @NotNull Collection<UsageInfo> results,
                                       boolean searchInStringsAndComments,
                                       boolean searchForTextOccurrences) {
    final String oldShortName = PhpLangUtil.toShortName(stringToSearch);
    // Takes this branch when the name carries a namespace qualifier. A name that already equals
    // its own short form needs only the plain library search.
    if (!PhpLangUtil.equalsClassNames(oldShortName, stringToSearch)) {
      findComplexNonCodeUsage(searchTarget, searchScope, oldShortName, stringToSearch, newClassName, results, searchInStringsAndComments, searchForTextOccurrences);
    }
    else {
      TextOccurrencesUtil.findNonCodeUsages(searchTarget, searchScope, stringToSearch, searchInStringsAndComments, searchForTextOccurrences, newClassName, results);
    }
  }

  private static void findComplexNonCodeUsage(@NotNull PsiElement searchTarget,
                                              @NotNull SearchScope searchScope,
                                              @NotNull String oldShortName,
                                              @NotNull String stringToSearch,
                                              @NotNull String newClassName,
                                              @NotNull Collection<UsageInfo> results,
                                              boolean searchInStringsAndComments,
                                              boolean searchForTextOccurrences) {
    // Plain text-occurrence search is off for both full-name searches and is applied only to the
    // short-name search below, so plain text matches are not found twice.
    TextOccurrencesUtil.findNonCodeUsages(searchTarget, searchScope, stringToSearch, searchInStringsAndComments, false, newClassName, results);

    // The backslash-doubled spelling is how the qualified name appears inside PHP string literals.
    String stringToSearchEscape = StringUtil.escapeBackSlashes(stringToSearch);
    String newClassNameEscape = StringUtil.escapeBackSlashes(newClassName);

    TextOccurrencesUtil.findNonCodeUsages(searchTarget, searchScope, stringToSearchEscape, searchInStringsAndComments, false, newClassNameEscape, results);

    // Counts the characters in front of the short name. For example, with A\B\Foo and short name
    // Foo, prefixLen is 4, and the escaped form A\\B\\Foo gives prefixEscapedLen 6.
    int prefixLen = stringToSearch.length() - oldShortName.length();
    int prefixEscapedLen = stringToSearchEscape.length() - oldShortName.length();

    List<UsageInfo> shortNameUsages = new ArrayList<>();
    // Strings and comments are already covered by the two searches above, so this search passes
    // false for them. Its hits land in a local list and are only a starting point for the loop.
    TextOccurrencesUtil.findNonCodeUsages(searchTarget, searchScope, oldShortName, false, searchForTextOccurrences, newClassName, shortNameUsages);

    // Each short-name hit is tried first against the unescaped qualified form and then against the
    // escaped one. A hit that matches neither is dropped, so a bare short name is never renamed.
    for (UsageInfo usage : shortNameUsages) {
      Segment segment = usage.getSegment();
      if (segment != null) {
        NonCodeUsageInfo newUsage;

        newUsage = createNonCodeUsage(searchTarget, segment, usage, stringToSearch, newClassName, prefixLen);
        if (newUsage != null) {
          results.add(newUsage);
          continue;
        }

        newUsage = createNonCodeUsage(searchTarget, segment, usage, stringToSearchEscape, newClassNameEscape, prefixEscapedLen);
        if (newUsage != null) {
          results.add(newUsage);
        }
      }
    }
  }

  @Nullable
  private static NonCodeUsageInfo createNonCodeUsage(@NotNull PsiElement searchTarget,
                                                     @NotNull Segment segment,
                                                     @NotNull UsageInfo usage,
                                                     @NotNull String stringToSearch,
                                                     @NotNull String newClassName,
                                                     int prefixLen) {
    // Steps back over the expected qualifier. A negative start means the hit sits too near the
    // file start to be preceded by the full name.
    int startOffset = segment.getStartOffset() - prefixLen;
    if (startOffset >= 0) {
      PsiFile file = usage.getFile();
      if (file != null) {
        // startOffset is at most the segment start, so the substring range is well ordered.
        String oldFragment = file.getText().substring(startOffset, segment.getEndOffset());
        if (StringUtil.equals(oldFragment, stringToSearch)) {
          // The new usage spans the whole qualified name, so the replacement covers the qualifier
          // as well as the short name.
          return NonCodeUsageInfo.create(file, startOffset, segment.getEndOffset(), searchTarget, newClassName);
        }
      }
    }

    return null;
  }

  protected abstract void performMainRefactoring(UsageInfo[] usages);

  protected void performPostRefactoring(UsageInfo[] usages) {
  }

  protected boolean forceOptimizeImports() {
    return false;
  }

  @Override
  protected void performRefactoring(UsageInfo @NotNull [] usages) {
    performMainRefactoring(usages);

    // The guard skips the rename call when nothing was collected.
    if (!myNonCodeUsageInfos.isEmpty()) {
      RenameUtil.renameNonCodeUsages(myProject, myNonCodeUsageInfos.toArray(new NonCodeUsageInfo[0]));
    }

    performPostRefactoring(usages);
  }

  protected void optimizeImports(@NotNull Collection<PsiFile> files) {
    optimizeImports(files.toArray(PsiFile.EMPTY_ARRAY));
  }

  protected void optimizeImports(PsiFile @NotNull ... files) {
    PropertiesComponent componentLastRunSettings = PropertiesComponent.getInstance();
    LastRunReformatCodeOptionsProvider lastRunOptions = new LastRunReformatCodeOptionsProvider(componentLastRunSettings);
    // Runs when a subclass forces it or when the last-run reformat options recorded "optimize
    // imports".
    if (forceOptimizeImports() || lastRunOptions.getLastOptimizeImports()) {
      List<Runnable> optimizers = new ArrayList<>();
      // Fills the shared optimizers list without editing any file. Each processFile result is a
      // Runnable that performs the edit later.
      Runnable runnable = () -> {
        PhpImportOptimizer optimizer = new PhpImportOptimizer();
        for (PsiFile file : files) {
          // Skips files that became invalid or are read-only.
          if (!file.isValid() || !file.isWritable()) continue;
          if (optimizer.supports(file)) {
            optimizers.add(optimizer.processFile(file));
          }
        }
      };

      // The true argument makes the dialog cancellable. A false result means the user cancelled.
      boolean success = ProgressManager.getInstance().runProcessWithProgressSynchronously(runnable, CodeInsightBundle.message("progress.text.optimizing.imports"), true, myProject);
      if (!success) {
        // Cancellation aborts the caller instead of applying a partial set of optimizers.
        throw new ProcessCanceledException();
      }

      // All collected edits run together inside one write action, after collection has finished.
      ApplicationManager.getApplication().runWriteAction(() -> {
        for (Runnable optimizer: optimizers) {
          optimizer.run();
        }
      });
    }
  }
}
