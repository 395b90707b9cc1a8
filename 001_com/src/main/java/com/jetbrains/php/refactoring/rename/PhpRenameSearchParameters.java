package com.jetbrains.php.refactoring.rename;

import com.intellij.psi.PsiElement;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.search.searches.ReferencesSearch;
import org.jetbrains.annotations.NotNull;

/**
 * The parameters of a reference search made for a rename (or a move that renames): the PHP searchers tell it apart from
 * a find-usages search by this class, e.g. to leave out the usages that a rename must not change.
 */
public class PhpRenameSearchParameters extends ReferencesSearch.SearchParameters {
  public PhpRenameSearchParameters(@NotNull PsiElement elementToSearch, @NotNull SearchScope scope) {
    // The third argument, false, is ignoreAccessScope. So the given scope is narrowed to the
    // element's use scope.
    super(elementToSearch, scope, false);
  }
}
