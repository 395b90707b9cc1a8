// Stand-in for the platform's ProcessIOExecutorService: the pool of daemon threads that do blocking I/O with processes and sockets.
package com.intellij.execution.process;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ProcessIOExecutorService {
  public static final ExecutorService INSTANCE = Executors.newCachedThreadPool(runnable -> {
    Thread thread = new Thread(runnable, "process I/O");
    thread.setDaemon(true);
    return thread;
  });

  private ProcessIOExecutorService() {
  }
}
