// Stand-in for the platform's AsyncPromise: a future result (a CompletableFuture) that can be cancelled.
package org.jetbrains.concurrency;

import java.util.concurrent.CompletableFuture;

public class AsyncPromise<T> extends CompletableFuture<T> implements CancellablePromise<T> {
  @Override
  public void cancel() {
    cancel(true);
  }
}
