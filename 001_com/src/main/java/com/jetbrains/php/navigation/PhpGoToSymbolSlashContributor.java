/*
 * Adds no symbols of its own: both processing methods return without calling their processors, and
 * every item gets a null qualified name. Its one contribution to the go-to-symbol search is a
 * forward slash as qualified-name separator, next to the backslash reported by
 * PhpGoToSymbolContributor.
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

public final class PhpGoToSymbolSlashContributor implements GotoClassContributor, ChooseByNameContributorEx {
  /**
   * The processor is never called, so no names come from this contributor.
   */
  @Override
  public void processNames(final @NotNull Processor<? super String> processor, final @NotNull GlobalSearchScope scope, final @Nullable IdFilter filter) {
  }

  @Override
  public void processElementsWithName(final @NotNull String name, final @NotNull Processor<? super NavigationItem> processor, final @NotNull FindSymbolParameters parameters) {
  }

  @Override
  public @Nullable String getQualifiedName(@NotNull NavigationItem item) {
    return null;
  }

  @Override
  public @Nullable String getQualifiedNameSeparator() {
    return "/";
  }
}
