// Stand-in for the platform's LowMemoryWatcher: runs its listeners when the JVM reports that memory is low (after a
// collection the heap stays above the threshold of a memory pool), until stopped.
package com.intellij.openapi.util;

import javax.management.NotificationEmitter;
import javax.management.NotificationListener;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryNotificationInfo;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class LowMemoryWatcher {
  private static final List<Runnable> ourListeners = new CopyOnWriteArrayList<>();

  static {
    for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
      if (pool.getType() == MemoryType.HEAP && pool.isCollectionUsageThresholdSupported() && pool.getUsage().getMax() > 0) {
        pool.setCollectionUsageThreshold((long)(pool.getUsage().getMax() * 0.95));
      }
    }
    NotificationListener listener = (notification, handback) -> {
      if (MemoryNotificationInfo.MEMORY_COLLECTION_THRESHOLD_EXCEEDED.equals(notification.getType())) {
        for (Runnable r : ourListeners) r.run();
      }
    };
    ((NotificationEmitter)ManagementFactory.getMemoryMXBean()).addNotificationListener(listener, null, null);
  }

  private final Runnable myListener;

  private LowMemoryWatcher(Runnable listener) {
    myListener = listener;
  }

  public static LowMemoryWatcher register(Runnable listener) {
    // Kept until stop; on the platform a watcher that is garbage-collected stops being notified.
    ourListeners.add(listener);
    return new LowMemoryWatcher(listener);
  }

  public void stop() {
    ourListeners.remove(myListener);
  }
}
