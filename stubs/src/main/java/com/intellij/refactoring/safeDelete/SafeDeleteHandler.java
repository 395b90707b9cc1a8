// Stand-in for the platform's SafeDeleteHandler: deletes elements once nothing uses them. Deleting changes the PSI
// through a write command; elements still referred to are left as they are. An element a registered safe-delete
// delegate takes goes with what the delegate adds to it (a class's members), its usages are the ones the delegate
// finds outside all that is deleted, and the delegate prepares each element before it is deleted.
package com.intellij.refactoring.safeDelete;

import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.usageView.UsageInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class SafeDeleteHandler {
  private SafeDeleteHandler() {
  }

  public static void invoke(Project project, PsiElement[] elements, boolean checkDelegates) {
    invoke(project, elements, checkDelegates, null);
  }

  /** Deletes the elements no reference points at, then runs successRunnable (when not null). */
  public static void invoke(Project project, PsiElement[] elements, boolean checkDelegates, Runnable successRunnable) {
    // This stub asks nothing and shows no usages; the platform first shows a Safe Delete dialog.
    WriteCommandAction.runWriteCommandAction(project, () -> {
      for (PsiElement element : elements) {
        if (!element.isValid()) continue;
        SafeDeleteProcessorDelegate delegate = null;
        for (SafeDeleteProcessorDelegate candidate : SafeDeleteProcessorDelegate.EP_NAME.getExtensionList()) {
          if (candidate.handlesElement(element)) {
            delegate = candidate;
            break;
          }
        }
        if (delegate == null) {
          if (ReferencesSearch.search(element).findFirst() == null) element.delete();
          continue;
        }
        List<PsiElement> toDelete = new ArrayList<>(List.of(element));
        Collection<PsiElement> additional = delegate.getAdditionalElementsToDelete(element, toDelete, false);
        if (additional != null) toDelete.addAll(additional);
        PsiElement[] all = toDelete.toArray(PsiElement.EMPTY_ARRAY);
        List<UsageInfo> usages = new ArrayList<>();
        for (PsiElement deleted : toDelete) {
          for (PsiElement searched : delegate.getElementsToSearch(deleted, toDelete)) delegate.findUsages(searched, all, usages);
        }
        // A group that is still used is skipped without a report.
        if (!usages.isEmpty()) continue;
        for (PsiElement deleted : toDelete) {
          if (!deleted.isValid()) continue;
          delegate.prepareForDeletion(deleted);
          if (deleted.isValid()) deleted.delete();
        }
      }
    });
    if (successRunnable != null) successRunnable.run();
  }
}
