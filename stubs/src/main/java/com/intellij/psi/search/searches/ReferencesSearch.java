// Stand-in for the platform's ReferencesSearch: the references to an element, found by walking the PSI of the
// files in the search scope (the open project's files for a global scope, the elements of a local one) and
// asking each reference whose text holds the element's name (as the platform's word search finds them) whether it
// refers to the element; then the registered searchers (`referencesSearch`) and the word searches they ask for
// (SearchRequestCollector), each reference handed on once.
package com.intellij.psi.search.searches;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.PsiRecursiveElementWalkingVisitor;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ReferenceRange;
import com.intellij.psi.search.LocalSearchScope;
import com.intellij.psi.search.SearchRequestCollector;
import com.intellij.psi.search.SearchScope;
import com.intellij.util.Processor;
import com.intellij.util.Query;
import com.intellij.util.QueryExecutor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class ReferencesSearch {
  private static final ExtensionPointName<QueryExecutor<PsiReference, SearchParameters>> EXECUTORS = ExtensionPointName.create("com.intellij.referencesSearch");

  private ReferencesSearch() {
  }

  public static class SearchParameters {
    private final SearchRequestCollector myOptimizer = new SearchRequestCollector();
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

    /** Where a searcher asks for word searches that the search then runs. */
    public SearchRequestCollector getOptimizer() {
      return myOptimizer;
    }

    public boolean isIgnoreAccessScope() {
      return myIgnoreAccessScope;
    }

    /** The scope searched: the given one, or where the element is used. */
    public SearchScope getEffectiveSearchScope() {
      // A given scope is used as is, not intersected with the element's use scope as the platform
      // does unless access scope is ignored; a null scope with ignoreAccessScope stays null, which
      // searches every project file.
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
        // a reference found twice (by the walk, a searcher or a word search) is handed on once
        Set<List<Object>> seen = new HashSet<>();
        Processor<PsiReference> unique = reference -> !seen.add(List.of(reference.getElement(), reference.getRangeInElement())) || consumer.process(reference);
        if (!walk(parameters, unique)) return false;
        for (QueryExecutor<PsiReference, SearchParameters> executor : EXECUTORS.getExtensionList()) {
          if (!executor.execute(parameters, unique)) return false;
        }
        for (List<SearchRequestCollector.WordRequest> requests = parameters.getOptimizer().takeRequests(); !requests.isEmpty();
             requests = parameters.getOptimizer().takeRequests()) {
          for (SearchRequestCollector.WordRequest request : requests) {
            if (!searchWord(request, unique)) return false;
          }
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

  /** The references in the scope whose text holds the element's name (as the platform's word search finds them) and that refer to it. */
  private static boolean walk(SearchParameters parameters, Processor<? super PsiReference> consumer) {
    PsiElement target = parameters.getElementToSearch();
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

  /**
   * A searcher's word search: each whole-word occurrence of the word in the scope (of any search context), and each
   * element from the leaf there up to the root searched, handed to the request's processor, or else asked for its
   * references there to the target.
   */
  private static boolean searchWord(SearchRequestCollector.WordRequest request, Processor<? super PsiReference> consumer) {
    String word = request.word();
    if (word.isEmpty()) return true;
    for (PsiElement root : roots(request.target(), request.scope())) {
      PsiFile file = root.getContainingFile();
      String text = root.getText();
      int base = root.getTextRange().getStartOffset();
      for (int i = 0; i + word.length() <= text.length(); i++) {
        // The request's search context is ignored: occurrences in code, comments and strings all
        // count, where the platform looks only in the asked contexts.
        if (!text.regionMatches(!request.caseSensitive(), i, word, 0, word.length()) || !wholeWord(text, i, word)) continue;
        int offset = base + i;
        for (PsiElement element = file.findElementAt(offset); element != null; element = element == root ? null : element.getParent()) {
          int offsetInElement = offset - element.getTextRange().getStartOffset();
          if (request.processor() != null) {
            if (!request.processor().processTextOccurrence(element, offsetInElement, consumer)) return false;
          }
          else {
            for (PsiReference reference : element.getReferences()) {
              if (ReferenceRange.containsOffsetInElement(reference, offsetInElement) && reference.isReferenceTo(request.target()) &&
                  !consumer.process(reference)) {
                return false;
              }
            }
          }
          if (element instanceof PsiFile) break;
        }
      }
    }
    return true;
  }

  /** Whether the word at the index stands alone: no identifier character goes on from either of its ends. */
  private static boolean wholeWord(String text, int index, String word) {
    int end = index + word.length();
    boolean startsWord = isWordPart(word.charAt(0)), endsWord = isWordPart(word.charAt(word.length() - 1));
    return !(startsWord && index > 0 && isWordPart(text.charAt(index - 1))) && !(endsWord && end < text.length() && isWordPart(text.charAt(end)));
  }

  private static boolean isWordPart(char c) {
    return Character.isLetterOrDigit(c) || c == '_' || c >= 0x80;
  }

  /** The elements whose subtrees are searched: a local scope's own, or the PSI files of the project in the scope. */
  private static List<PsiElement> roots(PsiElement target, SearchScope scope) {
    List<PsiElement> roots = new ArrayList<>();
    if (scope instanceof LocalSearchScope) {
      roots.addAll(List.of(((LocalSearchScope)scope).getScope()));
      return roots;
    }
    // Only files under the project's base folder are searched, so a global scope's library files
    // are missed, unlike the platform's index-backed search.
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
