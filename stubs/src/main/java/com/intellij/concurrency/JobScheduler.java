// Stand-in for the platform's JobScheduler: one shared scheduled executor of daemon threads for delayed tasks.
package com.intellij.concurrency;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public final class JobScheduler {
  /**
   * One thread runs every task, unlike the platform's pooled scheduler.
   */
  private static final ScheduledExecutorService ourScheduler = Executors.newSingleThreadScheduledExecutor(runnable -> {
    Thread thread = new Thread(runnable, "JobScheduler");
    thread.setDaemon(true);
    return thread;
  });

  private JobScheduler() {
  }

  public static ScheduledExecutorService getScheduler() {
    return ourScheduler;
  }
}
