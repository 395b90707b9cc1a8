// Stand-in for the platform's LazyInitializer: values computed once, when first asked for.
package com.intellij.util;

import java.util.function.Supplier;

public final class LazyInitializer {
  private LazyInitializer() {
  }

  public static <T> LazyValue<T> create(Supplier<? extends T> initializer) {
    return new LazyValue<>(initializer);
  }

  public static final class LazyValue<T> implements Supplier<T> {
    private Supplier<? extends T> myInitializer;
    private T myValue;

    private LazyValue(Supplier<? extends T> initializer) {
      myInitializer = initializer;
    }

    @Override
    public synchronized T get() {
      if (myInitializer != null) {
        myValue = myInitializer.get();
        myInitializer = null;
      }
      return myValue;
    }
  }
}
