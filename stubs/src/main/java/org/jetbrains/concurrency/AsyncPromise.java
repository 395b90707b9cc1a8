// Stand-in for the platform's AsyncPromise: a future result (a CompletableFuture) that can be cancelled, set or failed; its
// callbacks run once it is there.
package org.jetbrains.concurrency;

import java.util.concurrent.CompletableFuture;

public class AsyncPromise<T> extends CompletableFuture<T> implements CancellablePromise<T>, Promise<T> {
  @Override
  public void cancel() {
    cancel(true);
  }

  public void setResult(T result) {
    complete(result);
  }

  public boolean setError(Throwable error) {
    return completeExceptionally(error);
  }

  @Override
  public AsyncPromise<T> onSuccess(java.util.function.Consumer<? super T> handler) {
    whenComplete((result, error) -> {
      if (error == null) handler.accept(result);
    });
    return this;
  }

  @Override
  public AsyncPromise<T> onError(java.util.function.Consumer<? super Throwable> handler) {
    whenComplete((result, error) -> {
      if (error != null) handler.accept(error instanceof java.util.concurrent.CompletionException && error.getCause() != null ? error.getCause() : error);
    });
    return this;
  }
}
