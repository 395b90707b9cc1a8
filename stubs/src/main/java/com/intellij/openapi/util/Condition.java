// Stand-in for the platform's Condition: a yes/no test of a value (usable wherever a Predicate is).
package com.intellij.openapi.util;

import java.util.function.Predicate;

@FunctionalInterface
public interface Condition<T> extends Predicate<T> {
  boolean value(T t);

  @Override
  default boolean test(T t) {
    return value(t);
  }
}
