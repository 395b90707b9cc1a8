// Stand-in for the platform's ReadAction: runs a computation under the application's read lock.
package com.intellij.openapi.application;

import com.intellij.openapi.util.Computable;

public final class ReadAction {
  public static <T> T compute(Computable<T> computation) {
    Object[] result = new Object[1];
    ApplicationManager.getApplication().runReadAction(() -> result[0] = computation.compute());
    @SuppressWarnings("unchecked") T value = (T)result[0];
    return value;
  }

  /** A computation to run under the read lock, now or on an executor: see NonBlockingReadAction. */
  public static <T> NonBlockingReadAction<T> nonBlocking(java.util.concurrent.Callable<? extends T> computation) {
    return new NonBlockingReadAction<>(computation);
  }

  public static NonBlockingReadAction<Void> nonBlocking(Runnable task) {
    return new NonBlockingReadAction<>(() -> {
      task.run();
      return null;
    });
  }

  public static <E extends Throwable> void run(com.intellij.util.ThrowableRunnable<E> action) throws E {
    Throwable[] thrown = new Throwable[1];
    ApplicationManager.getApplication().runReadAction(() -> {
      try {
        action.run();
      }
      catch (Throwable t) {
        thrown[0] = t;
      }
    });
    if (thrown[0] != null) {
      @SuppressWarnings("unchecked") E e = (E)thrown[0];
      throw e;
    }
  }
}
