// Stand-in for the platform's ThrowableNotNullFunction: maps a value to a result, or throws.
package com.intellij.openapi.util;

@FunctionalInterface
public interface ThrowableNotNullFunction<T, R, E extends Throwable> {
  R fun(T t) throws E;
}
