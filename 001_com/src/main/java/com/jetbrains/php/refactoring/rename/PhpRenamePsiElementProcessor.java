package com.jetbrains.php.refactoring.rename;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.refactoring.rename.RenamePsiElementProcessor;
import org.jetbrains.annotations.NotNull;

import java.util.Collection;

/**
 * The base of the PHP rename processors: the references to the renamed element are searched as a rename search
 * ({@link PhpRenameSearchParameters}), so the PHP searchers know that the references they find are to take the new name.
 */
public abstract class PhpRenamePsiElementProcessor extends RenamePsiElementProcessor {
  @Override
  public @NotNull Collection<PsiReference> findReferences(@NotNull PsiElement element,
                                                          @NotNull SearchScope searchScope,
                                                          boolean searchInCommentsAndStrings) {
    // The searchInCommentsAndStrings flag is not used. The search is always a
    // PhpRenameSearchParameters search of the given scope, and findAll collects every reference it
    // yields.
    return ReferencesSearch.search(new PhpRenameSearchParameters(element, searchScope)).findAll();
  }
}
