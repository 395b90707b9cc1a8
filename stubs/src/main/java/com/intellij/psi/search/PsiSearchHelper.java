// Stand-in for the platform's PsiSearchHelper: finds the project files whose text holds a word, reading the files
// of the search scope (the host keeps no word index).
package com.intellij.psi.search;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.util.Processor;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class PsiSearchHelper {
  /** Files holding the word beyond which a search counts as too costly. */
  private static final int MANY_FILES = 100;

  public enum SearchCostResult {
    ZERO_OCCURRENCES, FEW_OCCURRENCES, TOO_MANY_OCCURRENCES
  }

  private final Project myProject;

  private PsiSearchHelper(Project project) {
    myProject = project;
  }

  public static PsiSearchHelper getInstance(Project project) {
    return new PsiSearchHelper(project);
  }

  /** How many files of the scope (other than the given one) hold the word: none, few or too many. */
  public SearchCostResult isCheapEnoughToSearch(String name, GlobalSearchScope scope, PsiFile fileToIgnoreOccurrencesIn) {
    VirtualFile ignored = fileToIgnoreOccurrencesIn == null ? null : fileToIgnoreOccurrencesIn.getVirtualFile();
    int count = 0;
    for (VirtualFile file : filesWithText(scope, name, true)) {
      if (!file.equals(ignored) && ++count > MANY_FILES) return SearchCostResult.TOO_MANY_OCCURRENCES;
    }
    return count == 0 ? SearchCostResult.ZERO_OCCURRENCES : SearchCostResult.FEW_OCCURRENCES;
  }

  /** Hands each file of the scope whose text holds the word to the processor, until it returns false. */
  public boolean processCandidateFilesForText(GlobalSearchScope scope, short searchContext, boolean caseSensitively, String text,
                                              Processor<? super VirtualFile> processor) {
    // The search context is ignored here; the platform narrows candidates to files with the word
    // in those contexts.
    for (VirtualFile file : filesWithText(scope, text, caseSensitively)) {
      if (!processor.process(file)) return false;
    }
    return true;
  }

  private List<VirtualFile> filesWithText(GlobalSearchScope scope, String text, boolean caseSensitively) {
    List<VirtualFile> result = new ArrayList<>();
    String word = caseSensitively ? text : text.toLowerCase(java.util.Locale.ROOT);
    ProjectFileIndex.getInstance(myProject).iterateContent(file -> {
      if (file.isDirectory() || !scope.contains(file)) return true;
      try {
        String content = new String(file.contentsToByteArray(), StandardCharsets.UTF_8);
        if ((caseSensitively ? content : content.toLowerCase(java.util.Locale.ROOT)).contains(word)) result.add(file);
      }
      catch (IOException e) {
        // a file that cannot be read holds no word
      }
      return true;
    });
    return result;
  }
}
