package com.jetbrains.php.lang.findUsages;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.usages.Usage;
import com.intellij.usages.UsageGroup;
import com.intellij.usages.UsageTarget;
import com.intellij.usages.rules.PsiElementUsage;
import com.intellij.usages.rules.UsageGroupingRule;
import com.intellij.usages.rules.UsageGroupingRuleProvider;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Objects;

/**
 * Groups usages in the usage view by the nearest enclosing PHP element of the given classes (a class, a method, a
 * function), named by that element.
 */
public abstract class PhpPsiElementParentGroupRuleProvider<T extends PhpNamedElement> implements UsageGroupingRuleProvider {
  private final Class<? extends T>[] myParentClasses;

  @SafeVarargs
  protected PhpPsiElementParentGroupRuleProvider(Class<? extends T> @NotNull ... parentClasses) {
    myParentClasses = parentClasses;
  }

  @Override
  public UsageGroupingRule @NotNull [] getActiveRules(@NotNull Project project) {
    return new UsageGroupingRule[]{(usage, targets) -> getParentGroupFor(usage, targets)};
  }

  private @Nullable UsageGroup getParentGroupFor(@NotNull Usage usage, UsageTarget @NotNull [] targets) {
    // A usage with no PSI element gets no group (null) and stays ungrouped.
    PsiElement element = usage instanceof PsiElementUsage psiUsage ? psiUsage.getElement() : null;
    // With the true argument the search is strict: the element itself is skipped even when it is
    // of one of the classes, so a usage is grouped by the element around it.
    PhpNamedElement parent = element == null ? null : PsiTreeUtil.getParentOfType(element, true, myParentClasses);
    return parent == null ? null : new ParentGroup(parent);
  }

  /** The group of the usages in one element: equal for the same element, shown by its name. */
  private record ParentGroup(@NotNull PhpNamedElement element) implements UsageGroup {
    @Override
    public String getPresentableGroupText() {
      return element.getName();
    }

    @Override
    public boolean equals(Object o) {
      // Groups are equal only for the very same element instance, so two elements with one name
      // make two groups.
      return o instanceof ParentGroup group && group.element == element;
    }

    @Override
    public int hashCode() {
      // Hashed by name to agree with equals: the same element always gives the same name, and
      // same-named elements only share a bucket.
      return Objects.hashCode(element.getName());
    }
  }
}
