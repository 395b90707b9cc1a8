// Stand-in for the platform's Promises: promises made from a value already known, or from an action callback.
package org.jetbrains.concurrency;

import com.intellij.openapi.util.ActionCallback;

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

  /** A promise that is fulfilled (with no value) when the callback is done, and fails with its reason when it is rejected. */
  public static Promise<Object> toPromise(ActionCallback callback) {
    return new Promise<>() {
      @Override
      public Promise<Object> onSuccess(Consumer<? super Object> handler) {
        callback.doWhenDone(() -> handler.accept(null));
        return this;
      }

      @Override
      public Promise<Object> onError(Consumer<? super Throwable> handler) {
        callback.doWhenRejected(() -> handler.accept(new RuntimeException(callback.getError())));
        return this;
      }
    };
  }
}
