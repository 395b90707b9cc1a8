// Stand-in for the platform's CancellablePromise: a result computed later whose computation can be cancelled.
package org.jetbrains.concurrency;

public interface CancellablePromise<T> {
  void cancel();
}
