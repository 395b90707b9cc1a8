// Stand-in for the platform's Pair: two values.
package com.intellij.openapi.util;

public class Pair<A, B> {
  public final A first;
  public final B second;

  public Pair(A first, B second) {
    this.first = first;
    this.second = second;
  }

  public static <A, B> Pair<A, B> create(A first, B second) {
    return new Pair<>(first, second);
  }

  /** A pair of two nulls. */
  public static <A, B> Pair<A, B> empty() {
    // Each call makes a new pair here, unlike the platform, which gives one shared empty pair, so
    // compare the result with equals and not with ==.
    return new Pair<>(null, null);
  }

  public static <A, B> NonNull<A, B> createNonNull(A first, B second) {
    return new NonNull<>(first, second);
  }

  /** A pair of two values that are not null. */
  public static class NonNull<A, B> extends Pair<A, B> {
    public NonNull(A first, B second) {
      super(java.util.Objects.requireNonNull(first), java.util.Objects.requireNonNull(second));
    }
  }

  public static <A, B> Pair<A, B> pair(A first, B second) {
    return new Pair<>(first, second);
  }

  public final A getFirst() {
    return first;
  }

  public final B getSecond() {
    return second;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Pair<?, ?> p && java.util.Objects.equals(first, p.first) && java.util.Objects.equals(second, p.second);
  }

  @Override
  public int hashCode() {
    return java.util.Objects.hash(first, second);
  }

  @Override
  public String toString() {
    return "<" + first + "," + second + ">";
  }

  /** The pair's first element; null for no pair. */
  public static <T> T getFirst(Pair<T, ?> pair) {
    return pair != null ? pair.first : null;
  }

  public static <T> T getSecond(Pair<?, T> pair) {
    return pair != null ? pair.second : null;
  }
}
