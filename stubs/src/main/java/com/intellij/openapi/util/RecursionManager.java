// Stand-in for the platform's RecursionManager: makes recursion guards that keep one stack of keys per thread and name.
package com.intellij.openapi.util;

import java.util.ArrayList;
import java.util.List;

public final class RecursionManager {
  private static final ThreadLocal<int[]> ourProhibitions = ThreadLocal.withInitial(() -> new int[1]);

  private RecursionManager() {
  }

  public static <Key> RecursionGuard<Key> createGuard(String id) {
    ThreadLocal<List<Key>> stack = ThreadLocal.withInitial(ArrayList::new);
    return new RecursionGuard<>() {
      @Override
      public <T> T doPreventingRecursion(Key key, boolean memoize, Computable<T> computation) {
        List<Key> keys = stack.get();
        if (keys.contains(key)) {
          ourProhibitions.get()[0]++;
          return null;
        }
        keys.add(key);
        try {
          return computation.compute();
        }
        finally {
          keys.remove(keys.size() - 1);
        }
      }

      @Override
      public List<Key> currentStack() {
        return new ArrayList<>(stack.get());
      }

      @Override
      public void prohibitResultCaching(Object since) {
        ourProhibitions.get()[0]++;
      }
    };
  }

  private static final RecursionGuard<Object> ourGuard = createGuard("RecursionManager.doPreventingRecursion");

  /** Runs the computation unless it runs already for the key on this thread; then null. */
  public static <T> T doPreventingRecursion(Object key, boolean memoize, Computable<T> computation) {
    return ourGuard.doPreventingRecursion(key, memoize, computation);
  }

  /** A stamp that tells whether a recursion was cut (or caching prohibited) on this thread since it was made. */
  public static RecursionGuard.StackStamp markStack() {
    int count = ourProhibitions.get()[0];
    return () -> ourProhibitions.get()[0] == count;
  }
}
