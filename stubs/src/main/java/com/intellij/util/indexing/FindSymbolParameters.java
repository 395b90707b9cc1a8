// Stand-in for the platform's FindSymbolParameters: the name pattern and scope of a symbol search.
package com.intellij.util.indexing;

import com.intellij.psi.search.GlobalSearchScope;

public class FindSymbolParameters {
  private final String myPattern;
  private final GlobalSearchScope myScope;
  private final IdFilter myIdFilter;

  public FindSymbolParameters(String pattern, GlobalSearchScope scope, IdFilter idFilter) {
    myPattern = pattern;
    myScope = scope;
    myIdFilter = idFilter;
  }

  public static FindSymbolParameters wrap(String pattern, GlobalSearchScope scope) {
    return new FindSymbolParameters(pattern, scope, null);
  }

  public String getCompletePattern() {
    return myPattern;
  }

  public GlobalSearchScope getSearchScope() {
    return myScope;
  }

  public IdFilter getIdFilter() {
    return myIdFilter;
  }
}
