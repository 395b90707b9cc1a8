// Stand-in for the platform's ChooseByNameContributorEx: what a "go to" popup asks for: every name it can offer in a
// scope, then the items that carry a chosen name.
package com.intellij.navigation;

import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.Processor;
import com.intellij.util.indexing.FindSymbolParameters;
import com.intellij.util.indexing.IdFilter;

public interface ChooseByNameContributorEx {
  void processNames(Processor<? super String> processor, GlobalSearchScope scope, IdFilter filter);

  void processElementsWithName(String name, Processor<? super NavigationItem> processor, FindSymbolParameters parameters);
}
