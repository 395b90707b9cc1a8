// Stand-in for the platform's AsyncValueLoader: a value loaded on first use and kept until reset (which disposes it).
package org.jetbrains.concurrency;

import java.util.function.Consumer;
import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;

public final class AsyncValueLoader<T> {
  private final Supplier<? extends T> loader;
  private final Consumer<? super T> disposer;
  private T value;

  public AsyncValueLoader(Supplier<? extends T> loader, Consumer<? super T> disposer) {
    this.loader = loader;
    this.disposer = disposer;
  }

  /** The value, loaded now when there is none yet (null when it could not be loaded: the next call tries again). */
  public synchronized @Nullable T getValue() {
    if (value == null) value = loader.get();
    return value;
  }

  /** Disposes the value; the next use loads a new one. */
  public synchronized void reset() {
    if (value != null) disposer.accept(value);
    value = null;
  }
}
