// Stand-in for the platform's Conditions: combinations of conditions.
package com.intellij.openapi.util;

public final class Conditions {
  private Conditions() {
  }

  public static <T> Condition<T> alwaysTrue() {
    return t -> true;
  }

  public static <T> Condition<T> alwaysFalse() {
    return t -> false;
  }

  public static <T> Condition<T> not(Condition<? super T> c) {
    return t -> !c.value(t);
  }

  public static <T> Condition<T> and(Condition<? super T> a, Condition<? super T> b) {
    return t -> a.value(t) && b.value(t);
  }

  public static <T> Condition<T> or(Condition<? super T> a, Condition<? super T> b) {
    return t -> a.value(t) || b.value(t);
  }
}
