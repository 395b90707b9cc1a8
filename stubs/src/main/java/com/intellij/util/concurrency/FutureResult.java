// Stand-in for the platform's FutureResult: a future whose value one thread sets and another waits for.
package com.intellij.util.concurrency;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

public class FutureResult<T> {
  private final CompletableFuture<T> myFuture = new CompletableFuture<>();

  public void set(T result) {
    myFuture.complete(result);
  }

  public T get() throws InterruptedException, ExecutionException {
    return myFuture.get();
  }
}
