// Stand-in for the platform's ObjectUtils: null and cast helpers.
package com.intellij.util;

import java.util.function.Consumer;

public final class ObjectUtils {
  private ObjectUtils() {
  }

  public static <T> T tryCast(Object obj, Class<T> clazz) {
    return clazz.isInstance(obj) ? clazz.cast(obj) : null;
  }

  public static <T> T notNull(T value, T defaultValue) {
    return value == null ? defaultValue : value;
  }

  public static <T> T notNull(T value, com.intellij.openapi.util.NotNullFactory<? extends T> defaultValue) {
    return value == null ? defaultValue.create() : value;
  }

  public static <T> T notNull(T value) {
    if (value == null) throw new NullPointerException();
    return value;
  }

  @SafeVarargs
  public static <T> T chooseNotNull(T... values) {
    for (T v : values) if (v != null) return v;
    return null;
  }

  public static <T> boolean doIfCast(Object obj, Class<T> clazz, Consumer<? super T> consumer) {
    if (!clazz.isInstance(obj)) return false;
    consumer.accept(clazz.cast(obj));
    return true;
  }
}
