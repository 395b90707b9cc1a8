// Stand-in for the platform's SearchScope: where a search looks.
package com.intellij.psi.search;

import com.intellij.openapi.vfs.VirtualFile;

public abstract class SearchScope {
  public String getDisplayName() {
    return getClass().getSimpleName();
  }

  public abstract boolean contains(VirtualFile file);

  /** The part of this scope that is also in the other: for a local scope, its elements whose files this scope has. */
  public SearchScope intersectWith(SearchScope scope) {
    if (scope instanceof LocalSearchScope local) {
      java.util.List<com.intellij.psi.PsiElement> kept = new java.util.ArrayList<>();
      for (com.intellij.psi.PsiElement element : local.getScope()) {
        com.intellij.psi.PsiFile file = element.getContainingFile();
        if (file != null && file.getViewProvider().getVirtualFile() != null && contains(file.getViewProvider().getVirtualFile())) {
          kept.add(element);
        }
      }
      return new LocalSearchScope(kept.toArray(com.intellij.psi.PsiElement.EMPTY_ARRAY));
    }
    SearchScope self = this;
    return new SearchScope() {
      @Override
      public boolean contains(VirtualFile file) {
        return self.contains(file) && scope.contains(file);
      }
    };
  }
}
