// Stand-in for the platform's com.intellij.util.Range: a closed range of comparable values, either end may be null (open).
package com.intellij.util;

import org.jetbrains.annotations.Nullable;

public class Range<T extends Comparable<? super T>> {
  private final T myFrom;
  private final T myTo;

  public Range(@Nullable T from, @Nullable T to) {
    myFrom = from;
    myTo = to;
  }

  public T getFrom() {
    return myFrom;
  }

  public T getTo() {
    return myTo;
  }

  @Override
  public String toString() {
    return "(" + myFrom + "," + myTo + ")";
  }
}
