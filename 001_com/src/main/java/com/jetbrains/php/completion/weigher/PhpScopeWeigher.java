/*
 * Scores candidates by how close their scope is to the completion position, and the order of the
 * checks decides ties. Use statements and elements inside the enclosing function score 3. Elements
 * inside the enclosing class, and PHPDoc elements, score 2. Class aliases and everything else
 * score 0. The enclosing function and class are each looked up once per location through lazy
 * keys.
 */
package com.jetbrains.php.completion.weigher;

import com.intellij.openapi.util.NullableLazyKey;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.ProximityLocation;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.proximity.ProximityWeigher;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocPsiElement;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassAlias;
import com.jetbrains.php.lang.psi.elements.PhpUse;

import org.jetbrains.annotations.NotNull;

/**
 * Return top priority class proximity
 * for this proximity process inside php structure
 */
public final class PhpScopeWeigher extends ProximityWeigher {
  private static final NullableLazyKey<Function, ProximityLocation> PLACE_PHP_FUNCTION =
    NullableLazyKey.create("placePhpFunction", location -> PhpPsiUtil.getParentOfClass(location.getPosition(), Function.class));

  private static final NullableLazyKey<PhpClass, ProximityLocation> PLACE_PHP_CLASS =
    NullableLazyKey.create("placePhpClass", location -> PhpPsiUtil.getParentOfClass(location.getPosition(), PhpClass.class));

  @Override
  public Integer weigh(@NotNull PsiElement element, @NotNull ProximityLocation location) {
    PsiElement position = location.getPosition();
    if (position == null) return null;

    // Use statements are checked before any ancestry test, so they always get the top score
    // wherever they appear.
    if (element instanceof PhpUse) {
      return 3;
    }
    // Aliases score 0 even when they sit inside the enclosing function or class, because this
    // check comes first.
    if (element instanceof PhpClassAlias) {
      return 0;
    }

    // When the position is outside any function the cached value is null and isAncestor returns
    // false. Passing false for strict lets the function itself count as being inside its own
    // scope.
    if (PsiTreeUtil.isAncestor(PLACE_PHP_FUNCTION.getValue(location), element, false)) {
      return 3;
    }

    if (PsiTreeUtil.isAncestor(PLACE_PHP_CLASS.getValue(location), element, false)) {
      return 2;
    }
    // This check comes after the class test, so PHPDoc elements outside the enclosing class still
    // score 2 instead of 0.
    if (element instanceof PhpDocPsiElement) {
      return 2;
    }
    return 0;
  }
}
