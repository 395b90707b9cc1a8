/*
 * Marks a completion candidate as true when it lives in the same top-level PHP file as the
 * completion position, and false otherwise. Positions inside injected fragments are resolved to
 * their host file. The position's file is computed once per location and cached in a nullable lazy
 * key. If the position is not in a PHP file, the cached value is null and every candidate gets
 * false.
 */
package com.jetbrains.php.completion.weigher;

import com.intellij.lang.injection.InjectedLanguageManager;
import com.intellij.openapi.util.NullableLazyKey;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.ProximityLocation;
import com.intellij.psi.util.proximity.ProximityWeigher;
import com.jetbrains.php.lang.psi.PhpFile;

import org.jetbrains.annotations.NotNull;

public final class PhpSameFileWeigher extends ProximityWeigher {
  private static final NullableLazyKey<PsiFile, ProximityLocation> PLACE_PHP_FILE =
    NullableLazyKey.create("placePhpFile", location -> {
      PsiElement position = location.getPosition();
      // getTopLevelFile maps an injected fragment to its host file. getOriginalFile then maps the
      // completion copy back to the real file, so the equality test against the element's
      // top-level file can succeed.
      PsiFile placeFile = InjectedLanguageManager.getInstance(position.getProject()).getTopLevelFile(position);
      return placeFile instanceof PhpFile ? placeFile.getOriginalFile() : null;
    });

  @Override
  public Boolean weigh(@NotNull PsiElement element, @NotNull ProximityLocation location) {
    // Without a position every candidate is treated as same-file, so this weigher does not reorder
    // anything.
    if (location.getPosition() == null) return Boolean.TRUE;

    PsiFile placeFile = PLACE_PHP_FILE.getValue(location);
    return placeFile != null && placeFile.equals(InjectedLanguageManager.getInstance(element.getProject()).getTopLevelFile(element));
  }
}
