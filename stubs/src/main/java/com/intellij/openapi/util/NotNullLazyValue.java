// Stand-in for the platform's NotNullLazyValue: a value computed on first use and kept.
package com.intellij.openapi.util;

import java.util.function.Supplier;

public abstract class NotNullLazyValue<T> implements Supplier<T> {
  private volatile T myValue;

  protected abstract T compute();

  public T getValue() {
    T value = myValue;
    if (value == null) {
      synchronized (this) {
        value = myValue;
        if (value == null) myValue = value = compute();
      }
    }
    return value;
  }

  @Override
  public T get() {
    return getValue();
  }

  public static <T> NotNullLazyValue<T> createValue(Supplier<? extends T> supplier) {
    return new NotNullLazyValue<>() {
      @Override
      protected T compute() {
        return supplier.get();
      }
    };
  }

  /** A value computed by the supplier on first use. */
  public static <T> NotNullLazyValue<T> lazy(Supplier<? extends T> supplier) {
    return createValue(supplier);
  }

  public static <T> NotNullLazyValue<T> atomicLazy(Supplier<? extends T> supplier) {
    return createValue(supplier);
  }
}
