/*
 * Registers a second go-to-class contributor that supplies no names and no elements and reports no
 * qualified name for any item. Its only effect is to declare "/" as a qualified-name separator,
 * next to the backslash used by the PHP contributor.
 */
package com.jetbrains.php.navigation;

import com.intellij.navigation.ChooseByNameContributorEx;
import com.intellij.navigation.GotoClassContributor;
import com.intellij.navigation.NavigationItem;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.Processor;
import com.intellij.util.indexing.FindSymbolParameters;
import com.intellij.util.indexing.IdFilter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpGotoClassSlashContributor implements GotoClassContributor, ChooseByNameContributorEx {
  @Override
  public void processNames(@NotNull Processor<? super String> processor, @NotNull GlobalSearchScope scope, @Nullable IdFilter filter) {
  }

  @Override
  public void processElementsWithName(@NotNull String name,
                                      @NotNull Processor<? super NavigationItem> processor,
                                      @NotNull FindSymbolParameters parameters) {
  }

  @Override
  public String getQualifiedName(@NotNull NavigationItem item) {
    return null;
  }

  @Override
  public String getQualifiedNameSeparator() {
    // Offered in addition to the backslash separator of PhpGotoClassContributor.
    return "/";
  }

}
