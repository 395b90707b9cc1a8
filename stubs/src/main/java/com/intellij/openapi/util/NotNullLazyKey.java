// Stand-in for the platform's NotNullLazyKey: a key whose value is computed from its holder when first asked for and
// kept in the holder.
package com.intellij.openapi.util;

import java.util.function.Function;

public final class NotNullLazyKey<T, H extends UserDataHolder> extends Key<T> {
  private final Function<? super H, ? extends T> myFunction;

  private NotNullLazyKey(String name, Function<? super H, ? extends T> function) {
    super(name);
    myFunction = function;
  }

  public static <T, H extends UserDataHolder> NotNullLazyKey<T, H> createLazyKey(String name, Function<? super H, ? extends T> function) {
    return new NotNullLazyKey<>(name, function);
  }

  public T getValue(H holder) {
    T value = get(holder);
    if (value == null) {
      value = myFunction.apply(holder);
      set(holder, value);
    }
    return value;
  }
}
