// Stand-in for the platform's ThrowableRunnable: a runnable that may throw the checked exception it names.
package com.intellij.util;

@FunctionalInterface
public interface ThrowableRunnable<T extends Throwable> {
  void run() throws T;
}
