// Stand-in for the platform's NullableLazyKey: a key whose value is computed from its holder when first asked for and
// kept in the holder (null too).
package com.intellij.openapi.util;

import java.util.function.Function;

public final class NullableLazyKey<T, H extends UserDataHolder> extends Key<T> {
  private static final Object NULL = new Object();
  private final Key<Object> myValue;
  private final Function<? super H, ? extends T> myFunction;

  private NullableLazyKey(String name, Function<? super H, ? extends T> function) {
    super(name);
    myValue = Key.create(name + " (computed)");
    myFunction = function;
  }

  public static <T, H extends UserDataHolder> NullableLazyKey<T, H> create(String name, Function<? super H, ? extends T> function) {
    return new NullableLazyKey<>(name, function);
  }

  @SuppressWarnings("unchecked")
  public T getValue(H holder) {
    Object value = myValue.get(holder);
    if (value == null) {
      T computed = myFunction.apply(holder);
      value = computed == null ? NULL : computed;
      myValue.set(holder, value);
    }
    return value == NULL ? null : (T)value;
  }
}
