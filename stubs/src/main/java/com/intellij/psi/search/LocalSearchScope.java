// Stand-in for the platform's LocalSearchScope: a search within some elements (and the files that hold them).
package com.intellij.psi.search;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

public class LocalSearchScope extends SearchScope {
  public static final LocalSearchScope EMPTY = new LocalSearchScope(PsiElement.EMPTY_ARRAY);
  private final PsiElement[] myScope;

  public LocalSearchScope(PsiElement element) {
    this(new PsiElement[]{element});
  }

  public LocalSearchScope(PsiElement... scope) {
    myScope = scope;
  }

  public PsiElement[] getScope() {
    return myScope;
  }

  @Override
  public boolean contains(VirtualFile file) {
    for (PsiElement element : myScope) {
      PsiFile psiFile = element.getContainingFile();
      if (psiFile != null && file.equals(psiFile.getViewProvider().getVirtualFile())) return true;
    }
    return false;
  }

  /** Whether the element lies within one of the scope's elements. */
  public boolean containsRange(PsiFile file, com.intellij.openapi.util.TextRange range) {
    for (PsiElement element : myScope) {
      if (element.getContainingFile() == file && element.getTextRange().contains(range)) return true;
    }
    return false;
  }

  /** The elements of both scopes. */
  public LocalSearchScope union(LocalSearchScope scope) {
    PsiElement[] elements = java.util.Arrays.copyOf(myScope, myScope.length + scope.myScope.length);
    System.arraycopy(scope.myScope, 0, elements, myScope.length, scope.myScope.length);
    return new LocalSearchScope(elements);
  }
}
