// Stand-in for the platform's NotNullFactory: makes a value that is never null.
package com.intellij.openapi.util;

@FunctionalInterface
public interface NotNullFactory<T> {
  T create();
}
