package com.jetbrains.php.refactoring.codesmells;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Which entries each entry uses (an edge from a member to each member its code refers to), with how often.
 */
public class DependencyMap<K, V> {
  private final Map<K, Dependency<V>> myDependencies = new HashMap<>();

  /** Records one use of {@code used} by {@code user}. */
  public void add(@NotNull K user, @NotNull V used) {
    // Repeat uses are counted: the first add of a pair stores 1, and each later add of the same
    // pair adds 1.
    myDependencies.computeIfAbsent(user, k -> new Dependency<>()).usedEntries.merge(used, 1, Integer::sum);
  }

  /** What the entry uses (nothing when it uses none). */
  public @NotNull Dependency<V> getDependency(@NotNull K user) {
    Dependency<V> dependency = myDependencies.get(user);
    // For an entry with no uses, a fresh empty Dependency is returned without being stored, so
    // anything put into it is lost.
    return dependency == null ? new Dependency<>() : dependency;
  }

  public static final class Dependency<V> {
    /** Each entry used, with the number of its uses. */
    public final Map<V, Integer> usedEntries = new HashMap<>();
  }
}
