package com.jetbrains.php.arrangement;

import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import org.jetbrains.annotations.NotNull;

/**
 * A grouping of the PHP arrangement: the members of a class are registered with their entries, then the grouper makes
 * the entries of each of its groups follow one another (each entry depending on the one it must stand after).
 */
public abstract class PhpArrangementGrouper {
  public abstract void registerMethod(@NotNull Method method, @NotNull PhpElementArrangementEntryBase entry);

  public abstract void registerField(@NotNull Field field, @NotNull PhpElementArrangementEntryBase entry);

  /**
   * Does nothing by default; only groupings that place classes override it.
   */
  public void registerClass(@NotNull PhpClass clazz, @NotNull PhpElementArrangementEntryBase entry) {
  }

  /**
   * Runs after the members are registered, and makes each group's entries follow one another.
   */
  public abstract void addGroupingDependencies(@NotNull PhpArrangementInfo info);
}
