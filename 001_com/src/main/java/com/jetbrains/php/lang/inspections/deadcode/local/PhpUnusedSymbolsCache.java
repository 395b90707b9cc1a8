package com.jetbrains.php.lang.inspections.deadcode.local;

import com.intellij.codeInsight.daemon.ImplicitUsageProvider;
import com.intellij.openapi.util.Key;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.util.ThreeState;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The references found for the declarations the unused-symbols pass checks, kept on each declaration until the
 * PSI next changes, so an unchanged project is not searched again.
 */
final class PhpUnusedSymbolsCache {
  /**
   * The reference found (null: none) and the PSI modification count it was found at.
   */
  private record FoundReference(@Nullable PsiReference reference, long modificationCount) {
  }

  private static final Key<FoundReference> FOUND_REFERENCE = Key.create("PhpUnusedSymbolsCache.foundReference");

  private PhpUnusedSymbolsCache() {
  }

  /**
   * YES when a plug-in tells the declaration is used implicitly or a reference to it was found since the last
   * change, NO when none was found since then, UNSURE when it must be searched.
   */
  static @NotNull ThreeState isUsedImplicitlyOrFromCache(@NotNull PsiElement element) {
    // Implicit-usage providers are asked first on every call, before the cache is read.
    for (ImplicitUsageProvider provider : ImplicitUsageProvider.EP_NAME.getExtensionList()) {
      if (provider.isImplicitUsage(element)) return ThreeState.YES;
    }
    FoundReference found = element.getUserData(FOUND_REFERENCE);
    // The count is project-wide, so any PSI change since the save, anywhere, makes the entry
    // stale.
    if (found == null || found.modificationCount() != modificationCount(element)) return ThreeState.UNSURE;
    PsiReference reference = found.reference();
    // A saved null means the search found no reference.
    if (reference == null) return ThreeState.NO;
    // A found reference whose element has since become invalid calls for a new search.
    return reference.getElement().isValid() ? ThreeState.YES : ThreeState.UNSURE;
  }

  /**
   * A reference to the declaration in the scope, or null.
   */
  static @Nullable PsiReference findAnyReference(@NotNull PsiElement element, @NotNull GlobalSearchScope scope) {
    // The first hit is enough to show the declaration is used.
    return ReferencesSearch.search(element, scope).findFirst();
  }

  static void saveFoundReference(@Nullable PsiReference reference, @NotNull PsiElement element) {
    // A null reference is stored too, so NO is answered until the next PSI change.
    element.putUserData(FOUND_REFERENCE, new FoundReference(reference, modificationCount(element)));
  }

  private static long modificationCount(@NotNull PsiElement element) {
    return PsiModificationTracker.getInstance(element.getProject()).getModificationCount();
  }
}
