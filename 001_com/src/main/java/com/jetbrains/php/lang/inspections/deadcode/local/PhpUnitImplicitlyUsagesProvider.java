/*
 * Counts a class and every member of it as implicitly used when PhpUnitUtil says the class is a
 * runnable PHPUnit test class. The answer is cached on the class, so all members of one class
 * share a single check.
 */
package com.jetbrains.php.lang.inspections.deadcode.local;

import com.intellij.codeInsight.daemon.ImplicitUsageProvider;
import com.intellij.openapi.util.Key;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiModificationTracker;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.phpunit.PhpUnitUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpUnitImplicitlyUsagesProvider implements ImplicitUsageProvider {
  @NotNull private static final Key<CachedValue<Boolean>> CACHED_PHPUNIT_USAGE_KEY =
    Key.create("php.unused.local.symbol.reference.phpunit.key");

  @Override
  public boolean isImplicitUsage(@NotNull PsiElement element) {
    if (element instanceof PhpClassMember || element instanceof PhpClass) {
      // Both members and classes are mapped to a class: a member to its enclosing class and a
      // class, with the non-strict lookup, to itself.
      return checkClass(PhpPsiUtil.getParentOfClass(element, false, PhpClass.class));
    }
    return false;
  }

  public boolean checkClass(@Nullable PhpClass phpClass) {
    // A null class returns false before the cache is touched; the cached value is dropped on any
    // PSI modification.
    return phpClass != null && CachedValuesManager.getCachedValue(phpClass, CACHED_PHPUNIT_USAGE_KEY,
                                                                  () -> CachedValueProvider
                                                                    .Result.create(PhpUnitUtil.isRunnableTestClass(phpClass),
                                                                                   PsiModificationTracker.MODIFICATION_COUNT));
  }

  @Override
  public boolean isImplicitRead(@NotNull PsiElement element) {
    return false;
  }

  @Override
  public boolean isImplicitWrite(@NotNull PsiElement element) {
    return false;
  }
}
