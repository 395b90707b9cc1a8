// Stand-in for the platform's NullableConsumer: takes a value that may be null.
package com.intellij.util;

import org.jetbrains.annotations.Nullable;

@FunctionalInterface
public interface NullableConsumer<T> extends Consumer<T> {
  @Override
  void consume(@Nullable T t);
}
