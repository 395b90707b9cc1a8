// Stand-in for the platform's ArrayFactory: makes typed arrays of a given length.
package com.intellij.util;

@FunctionalInterface
public interface ArrayFactory<T> extends java.util.function.IntFunction<T[]> {
  T[] create(int count);

  @Override
  default T[] apply(int count) {
    return create(count);
  }
}
