// Stand-in for the platform's ThrowableConvertor: converts a value, or throws.
package com.intellij.util;

@FunctionalInterface
public interface ThrowableConvertor<U, V, T extends Throwable> {
  V convert(U u) throws T;
}
