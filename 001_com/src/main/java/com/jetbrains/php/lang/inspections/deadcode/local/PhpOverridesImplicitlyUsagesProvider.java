/*
 * Counts a class member as implicitly used when it implements or overrides a member of a
 * supertype, so such members are not flagged as unused. Only non-abstract members of classes that
 * are neither interfaces nor traits are checked. The hierarchy lookup is cached on each member.
 */
package com.jetbrains.php.lang.inspections.deadcode.local;

import com.intellij.codeInsight.daemon.ImplicitUsageProvider;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiModificationTracker;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;

import org.jetbrains.annotations.NotNull;

public final class PhpOverridesImplicitlyUsagesProvider implements ImplicitUsageProvider {
  @NotNull private static final Key<CachedValue<Boolean>> CACHED_OVERRIDES_USAGE_KEY =
    Key.create("php.unused.local.symbol.reference.overrides.key");

  @Override
  public boolean isImplicitUsage(@NotNull PsiElement element) {
    if (element instanceof PhpClassMember classMember) {
      // A member with no containing class is never treated as implicitly used.
      PhpClass phpClass = ((PhpClassMember)element).getContainingClass();
      return phpClass != null && !phpClass.isInterface() && !phpClass.isTrait() &&
             !classMember.getModifier().isAbstract() && checkMember(classMember);
    }
    return false;
  }

  public boolean checkMember(@NotNull PhpClassMember method) {
    // The cached answer depends on PsiModificationTracker.MODIFICATION_COUNT, so any PSI change
    // drops it and the next call runs the hierarchy walk again.
    return CachedValuesManager.getCachedValue(method, CACHED_OVERRIDES_USAGE_KEY,
                                              () -> CachedValueProvider.
                                                Result
                                                .create(isOverrides(method), PsiModificationTracker.MODIFICATION_COUNT));
  }

  @Override
  public boolean isImplicitRead(@NotNull PsiElement element) {
    return false;
  }

  @Override
  public boolean isImplicitWrite(@NotNull PsiElement element) {
    return false;
  }

  private static boolean isOverrides(@NotNull PhpClassMember member) {
    Ref<Boolean> implementsSuperMembers = new Ref<>(false);
    // The processor sets the flag and returns false on the first super member it sees, which stops
    // the walk; with no super members the flag stays false.
    PhpClassHierarchyUtils.processSuperMembers(member, (classMember, subClass, baseClass) -> {
      implementsSuperMembers.set(true);
      return false;
    });
    return implementsSuperMembers.get();
  }
}
