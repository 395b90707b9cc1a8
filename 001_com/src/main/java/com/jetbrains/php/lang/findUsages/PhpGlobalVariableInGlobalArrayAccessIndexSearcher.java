/*
 * Adds string-literal text hits to reference searches for PHP variables whose use scope is not
 * local. It registers two word searches with the query's optimizer: the variable name followed by
 * a single quote, and the name followed by a double quote.
 */
package com.jetbrains.php.lang.findUsages;

import com.intellij.openapi.application.QueryExecutorBase;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.LocalSearchScope;
import com.intellij.psi.search.UsageSearchContext;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.util.Processor;
import com.jetbrains.php.lang.psi.elements.Variable;

import org.jetbrains.annotations.NotNull;

public final class PhpGlobalVariableInGlobalArrayAccessIndexSearcher
  extends QueryExecutorBase<PsiReference, ReferencesSearch.SearchParameters> {

  public PhpGlobalVariableInGlobalArrayAccessIndexSearcher() {
    // Passing true makes the base class run processQuery inside a read action.
    super(true);
  }

  @Override
  public void processQuery(ReferencesSearch.@NotNull SearchParameters queryParameters, @NotNull Processor<? super PsiReference> consumer) {
    final PsiElement search = queryParameters.getElementToSearch();
    if (search instanceof Variable) {
      // Variables with a local use scope are skipped, so only wider-scoped variables get the extra
      // string search.
      if (!(search.getUseScope() instanceof LocalSearchScope)) {
        // For a name n, the words are n' here and n" below. Both are matched case-sensitively,
        // only inside strings and within the effective scope.
        queryParameters.getOptimizer().searchWord(((Variable)search).getName() + "'",
                                                  PhpConstructorReferenceSearcher.getEffectiveSearchScope(queryParameters), UsageSearchContext.IN_STRINGS, true, search);
        queryParameters.getOptimizer().searchWord(((Variable)search).getName() + "\"",
                                                  PhpConstructorReferenceSearcher.getEffectiveSearchScope(queryParameters), UsageSearchContext.IN_STRINGS, true, search);
      }
    }
  }
}
