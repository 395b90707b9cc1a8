// Stand-in for the platform's ObjectUtils: null and cast helpers.
package com.intellij.util;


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

  /** The convertor's result for the object cast to the class, or null when it is not of that class. */
  /** The conversion of the value, or null when the value is null. */
  public static <T, V> V doIfNotNull(T obj, java.util.function.Function<? super T, ? extends V> convertor) {
    return obj == null ? null : convertor.apply(obj);
  }

  public static <T, V> V doIfCast(Object obj, Class<T> clazz, java.util.function.Function<? super T, ? extends V> convertor) {
    return clazz.isInstance(obj) ? convertor.apply(clazz.cast(obj)) : null;
  }

  /** The first value that is not null, or null. */
  @SafeVarargs
  public static <T> T coalesce(T... values) {
    for (T value : values) {
      if (value != null) return value;
    }
    return null;
  }
}
