// Stand-in for the platform's NonUrgentExecutor: runs background work that may wait, on a pool of daemon threads.
package com.intellij.util.concurrency;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class NonUrgentExecutor implements Executor {
  private static final NonUrgentExecutor INSTANCE = new NonUrgentExecutor();
  private final ExecutorService myExecutor = Executors.newCachedThreadPool(runnable -> {
    Thread thread = new Thread(runnable, "non-urgent work");
    thread.setDaemon(true);
    return thread;
  });

  public static NonUrgentExecutor getInstance() {
    return INSTANCE;
  }

  @Override
  public void execute(Runnable command) {
    myExecutor.execute(command);
  }
}
