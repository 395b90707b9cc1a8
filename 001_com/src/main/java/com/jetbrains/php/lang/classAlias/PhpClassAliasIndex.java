/*
 * Declares the lookups over a project's class alias declarations: the alias names of each kind
 * (class, interface, trait), the PhpClassAlias elements behind a name, and the link between an
 * alias's fully qualified name and its original class's. Callers reach the implementation through
 * getInstance, which asks the project for its service, so callers within one project share one
 * instance.
 */
package com.jetbrains.php.lang.classAlias;

import com.intellij.openapi.project.Project;
import com.intellij.psi.search.GlobalSearchScope;
import com.jetbrains.php.lang.psi.elements.PhpClassAlias;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;
import java.util.function.Predicate;

/**
 * The class aliases declared in the project (by class_alias() and the like), by name; the project
 * service is {@link PhpClassAliasIndexImpl}.
 */
public interface PhpClassAliasIndex {
  static @NotNull PhpClassAliasIndex getInstance(@NotNull Project project) {
    return project.getService(PhpClassAliasIndex.class);
  }

  @NotNull Collection<String> getClassNames();

  @NotNull Collection<String> getInterfaceNames();

  @NotNull Collection<String> getTraitNames();

  @NotNull Collection<PhpClassAlias> getClassesByName(@NotNull String name);

  @NotNull Collection<PhpClassAlias> getInterfacesByName(@NotNull String name);

  @NotNull Collection<PhpClassAlias> getTraitsByName(@NotNull String name);

  @NotNull Collection<PhpClassAlias> getAllAliasesByName(@NotNull String name);

  /**
   * Unlike the other by-name lookups, this one takes a search scope and a filter of its own.
   */
  @NotNull Collection<PhpClassAlias> getAliasesByName(@NotNull String name, @Nullable Predicate<PhpClassAlias> predicate,
                                                       @NotNull GlobalSearchScope scope);

  /**
   * The two lookups run the alias-to-original link, as PhpClassAliasUtil.ExtractResult holds it,
   * in opposite directions.
   */
  @NotNull Collection<String> getClassFqnsByAlias(@NotNull String fqn);

  @NotNull Collection<String> getAliasFqnsByClass(@NotNull String fqn);
}
