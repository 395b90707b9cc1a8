package com.jetbrains.php.lang.psi.elements.impl;

import com.jetbrains.php.lang.psi.elements.Method;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

/**
 * The methods found under one name (several when a class is declared more than once), and
 * whether they came from a mixin.
 */
public final class PhpOverloadedMethods {
  public static final PhpOverloadedMethods EMPTY = new PhpOverloadedMethods(Collections.emptyList(), false);

  private final List<Method> myMethods;
  private final boolean myFromMixin;

  private PhpOverloadedMethods(@NotNull List<Method> methods, boolean fromMixin) {
    myMethods = methods;
    myFromMixin = fromMixin;
  }

  public static @NotNull PhpOverloadedMethods from(@Nullable Collection<? extends Method> methods) {
    return methods == null || methods.isEmpty() ? EMPTY : new PhpOverloadedMethods(List.copyOf(methods), false);
  }

  /** All methods of the given groups, in order. */
  public static @NotNull PhpOverloadedMethods fromMethods(@NotNull Collection<PhpOverloadedMethods> groups) {
    List<Method> methods = new ArrayList<>();
    for (PhpOverloadedMethods group : groups) methods.addAll(group.myMethods);
    return from(methods);
  }

  public @NotNull PhpOverloadedMethods fromMixin(boolean fromMixin) {
    return isEmpty() ? EMPTY : new PhpOverloadedMethods(myMethods, fromMixin);
  }

  public @NotNull PhpOverloadedMethods filter(@NotNull Predicate<? super Method> condition) {
    List<Method> methods = new ArrayList<>();
    for (Method method : myMethods) if (condition.test(method)) methods.add(method);
    return methods.isEmpty() ? EMPTY : new PhpOverloadedMethods(methods, myFromMixin);
  }

  public @NotNull Collection<Method> getMethods() {
    return myMethods;
  }

  /** The first method, or null when there is none. */
  public @Nullable Method getAny() {
    return myMethods.isEmpty() ? null : myMethods.get(0);
  }

  public boolean isEmpty() {
    return myMethods.isEmpty();
  }

  public int size() {
    return myMethods.size();
  }

  public boolean isFromMixin() {
    return myFromMixin;
  }
}
