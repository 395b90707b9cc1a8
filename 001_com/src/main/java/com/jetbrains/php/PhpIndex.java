package com.jetbrains.php;

import com.intellij.codeInsight.completion.PrefixMatcher;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.CachedValue;
import com.intellij.util.Processor;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.Method;
import com.intellij.openapi.util.Condition;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The project's index of PHP declarations: classes, interfaces, traits, functions, constants,
 * namespaces and variables by name and FQN, and the resolution of type signatures. The project
 * service is {@link PhpIndexImpl}.
 */
public abstract class PhpIndex {
  public abstract @NotNull PhpType completeType(@NotNull Project p, @NotNull PhpType type, @Nullable Set<String> visited);

  public static @NotNull PhpIndex getInstance(@NotNull Project project) {
    // There is one instance per project, registered as a project service.
    return project.getService(PhpIndex.class);
  }

  public abstract <T extends PhpNamedElement> Collection<T> filterByNamespace(@NotNull Collection<T> elements, @Nullable String namespaceName);

  public abstract <T extends PhpNamedElement> Collection<T> filterByNamespace(@NotNull Collection<T> elements, @Nullable String namespaceName, boolean allowGlobal);

  public abstract Collection<PhpClass> getLibClassesCached(String fqn, Key<CachedValue<Collection<PhpClass>>> key);

  public abstract Collection<PhpNamespace> getNamespacesByName(String name);

  public abstract Collection<String> getAllChildNamespacesFqns(@NotNull String parentNamespaceFqn);

  public abstract Collection<String> getAllVariableNames(@Nullable PrefixMatcher prefixMatcher);

  public abstract Collection<String> getAllFunctionNames(@Nullable PrefixMatcher prefixMatcher);

  public abstract Collection<String> getAllClassFqns(@Nullable PrefixMatcher prefixMatcher);

  public abstract Collection<String> getAllInterfacesFqns(@Nullable PrefixMatcher prefixMatcher);

  public abstract Collection<String> getClassAliasesNames();

  public abstract Collection<String> getInterfaceAliasesNames();

  public abstract Collection<String> getChildNamespacesByParentName(@Nullable String name);

  public abstract Collection<PhpUse> getUseAliasesByReferenceName(@Nullable String name);

  public abstract Collection<Constant> getConstantsByFQN(@Nullable String name);

  public abstract Collection<Constant> getConstantsByName(@Nullable String name);

  public abstract Collection<Variable> getVariablesByName(@Nullable String name);

  public abstract Collection<com.jetbrains.php.lang.psi.elements.Function> getFunctionsByName(@Nullable String name);

  public abstract Collection<com.jetbrains.php.lang.psi.elements.Function> getFunctionsByFQN(@Nullable String name);

  public abstract Collection<PhpClass> getInterfacesByName(@Nullable String name);

  public abstract Collection<PhpClass> getTraitsByName(String name);

  public abstract Collection<PhpClass> getClassesByName(@Nullable String name);

  public abstract Collection<PhpClass> getClassesByNameInScope(@Nullable String name, GlobalSearchScope scope);

  public abstract PhpClass getClassByName(@Nullable String name);

  public abstract Collection<PhpClass> getDirectSubclasses(@Nullable String fqn);

  public abstract Collection<PhpClass> getAllSubclasses(@Nullable String fqn);

  /**
   * Hands each subclass (direct or not) of the class to the processor until it returns false, skipping the
   * given classes; false when the processor stopped the walk.
   */
  public boolean processAllSubclasses(@NotNull String fqn, @NotNull Processor<? super PhpClass> processor) {
    return processAllSubclasses(fqn, Collections.emptyList(), processor);
  }

  public boolean processAllSubclasses(@NotNull String fqn, @NotNull Collection<PhpClass> skipped, @NotNull Processor<? super PhpClass> processor) {
    // Subclasses come in the order getAllSubclasses gives. skipped is checked with contains, so by
    // PhpClass equality.
    for (PhpClass subclass : getAllSubclasses(fqn)) {
      if (skipped.contains(subclass)) continue;
      // The first false ends the walk and is returned.
      if (!processor.process(subclass)) return false;
    }
    return true;
  }

  /** Whether a subclass (direct or not) of the class meets the condition. */
  public boolean subclassExists(@NotNull PhpClass phpClass, @NotNull Condition<? super PhpClass> condition) {
    // The processor returns false at the first subclass meeting the condition, which stops the
    // walk, and the negation makes that true. A class with no subclasses gives false.
    return !processAllSubclasses(phpClass.getFQN(), subclass -> !condition.value(subclass));
  }

  public abstract GlobalSearchScope getSearchScope();

  public abstract Collection<? extends PhpNamedElement> getBySignature(@NotNull String s);

  public abstract Collection<? extends PhpNamedElement> getBySignature(@NotNull String s, @Nullable Set<String> visited, int depth);

  public abstract Collection<? extends PhpNamedElement> getTypeMethods(@NotNull String classSign, @Nullable Set<String> visited, Map<String, String> providers, int depth);

  public abstract Collection<PhpClass> getClassesByFQN(String fqn);

  public abstract Collection<PhpClass> getInterfacesByFQN(String fqn);

  public abstract Collection<PhpClass> getTraitsByFQN(String fqn);

  public abstract Collection<PhpClass> getAnyByFQN(String fqn);

  public abstract Collection<PhpClass> getCoveringTestClasses(@NotNull Project project, @NotNull String targetClassFqn);

  public abstract Collection<Method> getCoveringTestMethods(@NotNull Project project, @NotNull Method method);

  public abstract Collection<PhpClass> getTraitUsages(PhpClass me);

  public abstract Collection<PhpClass> getNestedTraitUsages(PhpClass me, @Nullable Collection<String> _visited);

  public abstract boolean processNestedTraitUsages(PhpClass me, @Nullable Collection<String> _visited, Processor<? super PhpClass> processor);
}
