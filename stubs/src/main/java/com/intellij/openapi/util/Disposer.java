// Stand-in for the platform's Disposer: makes a disposable and disposes one, the children registered to it first.
package com.intellij.openapi.util;

import com.intellij.openapi.Disposable;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public final class Disposer {
  private static final Map<Disposable, List<Disposable>> children = new IdentityHashMap<>();
  private static final java.util.Set<Disposable> disposed = java.util.Collections.synchronizedSet(
    java.util.Collections.newSetFromMap(new java.util.WeakHashMap<>()));

  private Disposer() {
  }

  /** Disposes [child] when [parent] is disposed through this class. */
  public static void register(Disposable parent, Disposable child) {
    // Registering under a parent already disposed is accepted here; the platform's Disposer
    // throws.
    synchronized (children) {
      children.computeIfAbsent(parent, p -> new ArrayList<>()).add(child);
    }
  }

  public static Disposable newDisposable() {
    return () -> { };
  }

  /** A new disposable that is disposed with the parent (the name only tells what it is for). */
  public static Disposable newDisposable(Disposable parent, String debugName) {
    Disposable disposable = newDisposable();
    register(parent, disposable);
    return disposable;
  }

  public static void dispose(Disposable disposable) {
    List<Disposable> registered;
    synchronized (children) {
      registered = children.remove(disposable);
    }
    if (registered != null) {
      for (int i = registered.size() - 1; i >= 0; i--) dispose(registered.get(i));
    }
    disposable.dispose();
    disposed.add(disposable);
  }

  /** Whether the disposable was disposed through this class. */
  public static boolean isDisposed(Disposable disposable) {
    return disposed.contains(disposable);
  }
}
