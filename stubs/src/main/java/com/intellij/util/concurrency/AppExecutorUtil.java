// Stand-in for the platform's AppExecutorUtil: makes a plain thread pool that runs at most the given number of tasks at once.
package com.intellij.util.concurrency;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class AppExecutorUtil {
  private AppExecutorUtil() {
  }

  public static ExecutorService createBoundedApplicationPoolExecutor(String name, int maxThreads) {
    return new ThreadPoolExecutor(maxThreads, maxThreads, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), r -> {
      Thread thread = new Thread(r, name);
      thread.setDaemon(true);
      return thread;
    });
  }
}
