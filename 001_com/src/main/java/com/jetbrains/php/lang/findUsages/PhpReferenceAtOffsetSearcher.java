/*
 * Runs a reference search over offsets the subclass supplies for each file. process first gets the
 * project, then collects the file-to-offsets map from getMethodReferenceOffsetCandidates once,
 * inside a smart-mode read action. Next, for each file it finds the PSI file and calls
 * processReferences once per offset, each in its own smart-mode read action. The search stops as
 * soon as processReferences returns false.
 */
package com.jetbrains.php.lang.findUsages;

import com.intellij.openapi.application.QueryExecutorBase;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.GlobalSearchScopeUtil;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.util.Processor;

import it.unimi.dsi.fastutil.ints.IntList;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public abstract class PhpReferenceAtOffsetSearcher<T extends PsiElement>
  extends QueryExecutorBase<PsiReference, ReferencesSearch.SearchParameters> {
  protected void process(@NotNull ReferencesSearch.SearchParameters parameters,
                         @NotNull Processor<? super PsiReference> consumer,
                         T methodToSearch) {
    // Reading the element's project needs read access, so it is wrapped in a short read action.
    final Project project = ReadAction.compute(() -> methodToSearch.getProject());
    final DumbService dumbService = DumbService.getInstance(project);

    // runReadActionInSmartMode waits until indexing is over before running; the effective scope is
    // turned into a GlobalSearchScope because the subclass expects that type.
    Map<VirtualFile, IntList> offsetsMap = dumbService.runReadActionInSmartMode((Computable<Map<VirtualFile, IntList>>)() -> getMethodReferenceOffsetCandidates(
      GlobalSearchScopeUtil.toGlobalSearchScope(parameters.getEffectiveSearchScope(), project)
    ));

    final PsiManager psi = PsiManager.getInstance(project);
    for (Map.Entry<VirtualFile, IntList> entry : offsetsMap.entrySet()) {
      // Files that no longer map to a PSI file are skipped along with all their offsets.
      PsiFile psiFile = ReadAction.compute(() -> psi.findFile(entry.getKey()));
      if (psiFile == null) {
        continue;
      }

      IntList offsets = entry.getValue();
      for (int i = 0; i < offsets.size(); i++) {
        // Checked before each offset, so a cancelled search stops between offsets rather than
        // after a whole file.
        ProgressManager.checkCanceled();
        int offset = offsets.getInt(i);
        // A separate read action per offset keeps the read lock held only briefly, so other work
        // can run between offsets.
        Boolean aBoolean = dumbService.runReadActionInSmartMode((Computable<Boolean>)() -> processReferences(offset,
                                                                                        methodToSearch,
                                                                                        consumer,
                                                                                        psiFile));

        if (!aBoolean) {
          // A false result ends the search for all remaining offsets and files, not just this
          // file.
          return;
        }
      }
    }
  }

  /**
   * Must return false when the consumer asks to stop, and true to continue with the next offset.
   */
  protected abstract boolean processReferences(int offset,
                                               T elementToSearch,
                                               Processor<? super PsiReference> consumer,
                                               PsiFile psiFile);

  @NotNull
  protected abstract Map<VirtualFile, IntList> getMethodReferenceOffsetCandidates(@NotNull GlobalSearchScope scope);
}
