// Stand-in for the platform's ReferencesSearch: the references to an element, found by walking the PSI of the
// files in the search scope (the open project's files for a global scope, the elements of a local one) and
// asking each reference whose text holds the element's name (as the platform's word search finds them) whether it
// refers to the element.
package com.intellij.psi.search.searches;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.PsiRecursiveElementWalkingVisitor;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.LocalSearchScope;
import com.intellij.psi.search.SearchScope;
import com.intellij.util.Processor;
import com.intellij.util.Query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class ReferencesSearch {
  private ReferencesSearch() {
  }

  public static class SearchParameters {
    private final PsiElement myElementToSearch;
    private final SearchScope myScope;
    private final boolean myIgnoreAccessScope;

    public SearchParameters(PsiElement elementToSearch, SearchScope scope, boolean ignoreAccessScope) {
      myElementToSearch = elementToSearch;
      myScope = scope;
      myIgnoreAccessScope = ignoreAccessScope;
    }

    public PsiElement getElementToSearch() {
      return myElementToSearch;
    }

    public Project getProject() {
      return myElementToSearch.getProject();
    }

    public boolean isIgnoreAccessScope() {
      return myIgnoreAccessScope;
    }

    /** The scope searched: the given one, or where the element is used. */
    public SearchScope getEffectiveSearchScope() {
      return myIgnoreAccessScope || myScope != null ? myScope : myElementToSearch.getUseScope();
    }
  }

  public static Query<PsiReference> search(PsiElement element) {
    return search(new SearchParameters(element, null, false));
  }

  public static Query<PsiReference> search(PsiElement element, SearchScope scope) {
    return search(new SearchParameters(element, scope, false));
  }

  public static Query<PsiReference> search(PsiElement element, SearchScope scope, boolean ignoreAccessScope) {
    return search(new SearchParameters(element, scope, ignoreAccessScope));
  }

  public static Query<PsiReference> search(SearchParameters parameters) {
    return new Query<>() {
      @Override
      public boolean forEach(Processor<? super PsiReference> consumer) {
        PsiElement target = parameters.getElementToSearch();
        // as the platform's word search does, only references whose text holds the element's name are asked
        String name = target instanceof PsiNamedElement named && named.getName() != null ? named.getName().toLowerCase() : null;
        for (PsiElement root : roots(target, parameters.getEffectiveSearchScope())) {
          boolean[] stopped = new boolean[1];
          root.accept(new PsiRecursiveElementWalkingVisitor() {
            @Override
            public void visitElement(PsiElement element) {
              for (PsiReference reference : element.getReferences()) {
                if (name != null && !reference.getRangeInElement().substring(element.getText()).toLowerCase().contains(name)) continue;
                if (reference.isReferenceTo(target) && !consumer.process(reference)) {
                  stopped[0] = true;
                  stopWalking();
                  return;
                }
              }
              super.visitElement(element);
            }
          });
          if (stopped[0]) return false;
        }
        return true;
      }

      @Override
      public Collection<PsiReference> findAll() {
        List<PsiReference> result = new ArrayList<>();
        forEach(result::add);
        return result;
      }
    };
  }

  /** The elements whose subtrees are searched: a local scope's own, or the PSI files of the project in the scope. */
  private static List<PsiElement> roots(PsiElement target, SearchScope scope) {
    List<PsiElement> roots = new ArrayList<>();
    if (scope instanceof LocalSearchScope) {
      roots.addAll(List.of(((LocalSearchScope)scope).getScope()));
      return roots;
    }
    Project project = target.getProject();
    String basePath = project.getBasePath();
    VirtualFile base = basePath == null ? null : LocalFileSystem.getInstance().findFileByPath(basePath);
    if (base != null) collectFiles(PsiManager.getInstance(project), base, scope, roots);
    return roots;
  }

  private static void collectFiles(PsiManager manager, VirtualFile file, SearchScope scope, List<PsiElement> roots) {
    if (file.isDirectory()) {
      for (VirtualFile child : file.getChildren()) collectFiles(manager, child, scope, roots);
      return;
    }
    if (scope != null && !scope.contains(file)) return;
    PsiFile psiFile = manager.findFile(file);
    if (psiFile != null) roots.add(psiFile);
  }
}
