// Stand-in for the platform's XML binding Converter: turns a value into the text stored for it and back.
package com.intellij.util.xmlb;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class Converter<T> {
  @Nullable
  public abstract T fromString(@NotNull String value);

  @Nullable
  public abstract String toString(@NotNull T value);
}
