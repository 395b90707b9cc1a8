// Stand-in for the platform's ArrayFactory: makes typed arrays of a given length.
package com.intellij.util;

@FunctionalInterface
public interface ArrayFactory<T> {
  T[] create(int count);
}
