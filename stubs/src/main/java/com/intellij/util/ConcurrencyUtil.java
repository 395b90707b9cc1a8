// Stand-in for the platform's ConcurrencyUtil (the part the callers use): thread factories naming their threads.
package com.intellij.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class ConcurrencyUtil {
  private ConcurrencyUtil() {
  }

  /** Makes daemon threads named "<name>-<n>". */
  public static ThreadFactory newNamedThreadFactory(String name) {
    AtomicInteger count = new AtomicInteger();
    return runnable -> {
      Thread thread = new Thread(runnable, name + "-" + count.incrementAndGet());
      thread.setDaemon(true);
      return thread;
    };
  }
}
