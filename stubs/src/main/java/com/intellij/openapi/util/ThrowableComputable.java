// Stand-in for the platform's ThrowableComputable: computes a value and may throw the checked exception it names.
package com.intellij.openapi.util;

@FunctionalInterface
public interface ThrowableComputable<T, E extends Throwable> {
  T compute() throws E;
}
