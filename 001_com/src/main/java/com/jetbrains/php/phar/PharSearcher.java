/*
 * Links a phar archive on disk with its root in the phar file system during reference searches, so
 * a search for either one also finds textual mentions of the archive name. For a directory whose
 * file system protocol is "phar", it registers a word search for the last segment of the directory
 * name. For a local file recognized as a phar, it finds the phar file system entry at the same
 * path and registers a search for the file name, with that root directory as the target. Neither
 * step calls the consumer; results come through the optimizer's word searches.
 */
package com.jetbrains.php.phar;

import com.intellij.openapi.application.QueryExecutorBase;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.UsageSearchContext;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.util.Processor;

import org.jetbrains.annotations.NotNull;

public final class PharSearcher extends QueryExecutorBase<PsiReference, ReferencesSearch.SearchParameters> {
  public PharSearcher() {
    // Passing true makes the base class run processQuery inside a read action, which the PSI and
    // virtual file lookups below rely on.
    super(true);
  }

  @Override
  public void processQuery(@NotNull ReferencesSearch.SearchParameters parameters, @NotNull Processor<? super PsiReference> consumer) {
    final PsiElement elementToSearch = parameters.getElementToSearch();
    // Each helper checks the element's type itself and returns without effect when it does not
    // match.
    patchRealPharUsagesText(parameters, elementToSearch);
    patchLocalPharUsages(parameters, elementToSearch);
  }

  private static void patchLocalPharUsages(ReferencesSearch.SearchParameters parameters, PsiElement elementToSearch) {
    if (elementToSearch instanceof PsiFile) {
      VirtualFile virtualFile = ((PsiFile) elementToSearch).getVirtualFile();
      // Files already inside another file system, such as entries within an archive, are skipped.
      if (virtualFile != null && virtualFile.getFileSystem() == LocalFileSystem.getInstance() && PharFileType.isPhar(virtualFile)) {
        // The phar root is looked up by the same path string as the local file, for example
        // "/lib/tool.phar".
        VirtualFile realPhar = PharFileSystem.getInstance().findFileByPath(virtualFile.getPath());
        if (realPhar != null) {
          PsiDirectory realPharPsi = elementToSearch.getManager().findDirectory(realPhar);
          if (realPharPsi != null) {
            // The word is the archive file name, such as "tool.phar", matched case-insensitively
            // in any context, with hits credited to the phar root directory.
            parameters.getOptimizer().searchWord(virtualFile.getName(),
                                                 parameters.getEffectiveSearchScope(), UsageSearchContext.ANY, false, realPharPsi);
          }
        }
      }
    }
  }

  private static void patchRealPharUsagesText(ReferencesSearch.SearchParameters parameters, PsiElement elementToSearch) {
    if (elementToSearch instanceof PsiDirectory) {
      VirtualFile directory = ((PsiDirectory)elementToSearch).getVirtualFile();
      if ("phar".equals(directory.getFileSystem().getProtocol())) {
        // Separators are normalized and only the text after the last slash is kept, so
        // "libs\tool.phar" becomes "libs/tool.phar" and then "tool.phar"; a name without a slash
        // is used unchanged.
        String text = FileUtil.toSystemIndependentName(directory.getName());
        int last = text.lastIndexOf("/");
        if (last != -1) {
          text = text.substring(last + 1);
        }
        parameters.getOptimizer().searchWord(text,
                                             parameters.getEffectiveSearchScope(),
                                             UsageSearchContext.ANY, false, elementToSearch);
      }
    }
  }
}
