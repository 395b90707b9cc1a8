// Stand-in for the platform's FindSymbolParameters: the scope and id filter of a symbol search (the pattern is not read here).
package com.intellij.util.indexing;

import com.intellij.psi.search.GlobalSearchScope;

public class FindSymbolParameters {
  private final GlobalSearchScope myScope;
  private final IdFilter myIdFilter;

  public FindSymbolParameters(String pattern, GlobalSearchScope scope, IdFilter idFilter) {
    myScope = scope;
    myIdFilter = idFilter;
  }

  public static FindSymbolParameters wrap(String pattern, GlobalSearchScope scope) {
    return new FindSymbolParameters(pattern, scope, null);
  }

  public GlobalSearchScope getSearchScope() {
    return myScope;
  }

  /** The project searched: the scope's. */
  public com.intellij.openapi.project.Project getProject() {
    return myScope == null ? null : myScope.getProject();
  }

  public IdFilter getIdFilter() {
    return myIdFilter;
  }
}
