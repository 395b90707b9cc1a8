// Stand-in for the platform's DataSink: takes the data a component offers, by key; lazy data is computed when asked for.
package com.intellij.openapi.actionSystem;

import java.util.function.Supplier;

public interface DataSink {
  <T> void set(DataKey<T> key, T data);

  <T> void lazy(DataKey<T> key, Supplier<? extends T> data);
}
