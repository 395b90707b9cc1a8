// Stand-in for the platform's ProgressManager: cancellation checks. A task cancels by interrupting its thread here, and a
// check on an interrupted thread throws ProcessCanceledException.
package com.intellij.openapi.progress;

public class ProgressManager {
  private static final ProgressManager ourInstance = new ProgressManager();

  public static ProgressManager getInstance() {
    return ourInstance;
  }

  /** The indicator of the task running on this thread; none here, tasks run without one. */
  public ProgressIndicator getProgressIndicator() {
    return null;
  }

  /**
   * Runs the process on this thread (no progress window here); answers false when it was cancelled.
   */
  public boolean runProcessWithProgressSynchronously(Runnable process, String title, boolean canBeCanceled,
                                                     com.intellij.openapi.project.Project project, javax.swing.JComponent parentComponent) {
    try {
      process.run();
      return true;
    }
    catch (ProcessCanceledException e) {
      return false;
    }
  }

  public static void checkCanceled() {
    if (Thread.currentThread().isInterrupted()) throw new ProcessCanceledException();
  }
}
