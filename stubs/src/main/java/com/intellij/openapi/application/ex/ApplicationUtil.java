// Stand-in for the platform's ApplicationUtil: runs a computation on a pooled thread and waits for it, giving up (with
// a cancellation) as soon as the progress indicator is cancelled.
package com.intellij.openapi.application.ex;

import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressIndicator;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class ApplicationUtil {
  private ApplicationUtil() {
  }

  public static <T> T runWithCheckCanceled(Callable<? extends T> callable, ProgressIndicator indicator) throws Exception {
    CompletableFuture<T> future = new CompletableFuture<>();
    // A fresh daemon thread per call, where the platform uses a pooled thread.
    Thread thread = new Thread(() -> {
      try {
        future.complete(callable.call());
      }
      catch (Throwable t) {
        future.completeExceptionally(t);
      }
    }, "ApplicationUtil.runWithCheckCanceled");
    thread.setDaemon(true);
    thread.start();
    while (true) {
      if (indicator.isCanceled()) {
        future.cancel(true);
        throw new ProcessCanceledException();
      }
      try {
        return future.get(10, TimeUnit.MILLISECONDS);
      }
      catch (TimeoutException ignored) {
      }
      catch (ExecutionException e) {
        Throwable cause = e.getCause();
        if (cause instanceof Exception exception) throw exception;
        throw new IllegalStateException(cause);
      }
    }
  }
}
