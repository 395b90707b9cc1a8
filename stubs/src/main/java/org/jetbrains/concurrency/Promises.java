// Stand-in for the platform's Promises: promises made from a value already known.
package org.jetbrains.concurrency;

import java.util.function.Consumer;

public final class Promises {
  private Promises() {
  }

  public static <T> Promise<T> resolvedPromise(T result) {
    return new Promise<>() {
      @Override
      public Promise<T> onSuccess(Consumer<? super T> handler) {
        handler.accept(result);
        return this;
      }

      @Override
      public Promise<T> onError(Consumer<? super Throwable> handler) {
        return this;
      }
    };
  }
}
