// Stand-in for the platform's RecursionGuard: runs a computation unless the same key is already being computed on this thread.
package com.intellij.openapi.util;

import java.util.List;

public interface RecursionGuard<Key> {
  /** The computation's result, or null when the key is already on this thread's stack (a recursion). */
  <T> T doPreventingRecursion(Key key, boolean memoize, Computable<T> computation);

  /** The keys being computed on this thread, outermost first. */
  List<Key> currentStack();

  /** Marks that results computed now for the stack's keys must not be cached (they saw a cut recursion). */
  void prohibitResultCaching(Object since);

  interface StackStamp {
    boolean mayCacheNow();
  }
}
