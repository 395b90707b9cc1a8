// Stand-in for the platform's AppExecutorUtil: makes a plain thread pool that runs at most the given number of tasks at once.
package com.intellij.util.concurrency;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class AppExecutorUtil {
  private static final ExecutorService APP_EXECUTOR = java.util.concurrent.Executors.newCachedThreadPool(r -> {
    Thread thread = new Thread(r, "ApplicationImpl pooled thread");
    thread.setDaemon(true);
    return thread;
  });

  private AppExecutorUtil() {
  }

  /** The application's shared pool for background work. */
  public static ExecutorService getAppExecutorService() {
    return APP_EXECUTOR;
  }

  public static ExecutorService createBoundedApplicationPoolExecutor(String name, int maxThreads) {
    return new ThreadPoolExecutor(maxThreads, maxThreads, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), r -> {
      Thread thread = new Thread(r, name);
      thread.setDaemon(true);
      return thread;
    });
  }

  /**
   * Runs at most [maxThreads] tasks at once on the [backend] pool, in the order given; shut down when [parent] is disposed.
   */
  public static ExecutorService createBoundedApplicationPoolExecutor(String name, java.util.concurrent.Executor backend, int maxThreads,
                                                                     com.intellij.openapi.Disposable parent) {
    // backend is ignored here: tasks run on this pool's own threads, where the platform runs them
    // on backend.
    ExecutorService executor = createBoundedApplicationPoolExecutor(name, maxThreads);
    com.intellij.openapi.util.Disposer.register(parent, executor::shutdownNow);
    return executor;
  }
}
