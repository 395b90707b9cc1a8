// Stand-in for the platform's ProgressManager: cancellation checks. A task cancels by interrupting its thread here, and a
// check on an interrupted thread throws ProcessCanceledException.
package com.intellij.openapi.progress;

public class ProgressManager {
  private static final ProgressManager ourInstance = new ProgressManager();

  public static ProgressManager getInstance() {
    return ourInstance;
  }

  public static void checkCanceled() {
    if (Thread.currentThread().isInterrupted()) throw new ProcessCanceledException();
  }
}
