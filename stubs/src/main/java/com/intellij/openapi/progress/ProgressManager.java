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

  public boolean hasProgressIndicator() {
    return getProgressIndicator() != null;
  }

  /** Runs the task on a pooled thread under the given indicator, then its onSuccess (when it ran through) and onFinished. */
  public void runProcessWithProgressAsynchronously(Task.Backgroundable task, ProgressIndicator indicator) {
    com.intellij.openapi.application.ApplicationManager.getApplication().executeOnPooledThread(() -> {
      boolean success = false;
      try {
        task.run(indicator);
        success = true;
      }
      catch (ProcessCanceledException ignored) {
      }
      finally {
        // Callbacks run here on the pooled thread, whereas the platform runs onSuccess and
        // onFinished on the EDT.
        if (success) task.onSuccess();
        task.onFinished();
      }
    });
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

  public boolean runProcessWithProgressSynchronously(Runnable process, String title, boolean canBeCanceled,
                                                     com.intellij.openapi.project.Project project) {
    return runProcessWithProgressSynchronously(process, title, canBeCanceled, project, null);
  }

  /** Computes the value on this thread (no progress window here); a cancel comes out as ProcessCanceledException. */
  public <T, E extends Exception> T runProcessWithProgressSynchronously(com.intellij.openapi.util.ThrowableComputable<T, E> process, String title,
                                                                        boolean canBeCanceled, com.intellij.openapi.project.Project project) throws E {
    return process.compute();
  }

  /** Runs the task: a backgroundable one on a pooled thread, any other one on this thread. */
  public void run(Task task) {
    Runnable work = () -> {
      boolean[] success = {false};
      try {
        task.run(new EmptyProgressIndicator());
        success[0] = true;
      }
      catch (ProcessCanceledException ignored) {
      }
      finally {
        Runnable callbacks = () -> {
          if (success[0]) task.onSuccess();
          task.onFinished();
        };
        if (task.whereToRunCallbacks() == com.intellij.openapi.application.EdtReplacementThread.EDT) {
          com.intellij.openapi.application.ApplicationManager.getApplication().invokeLater(callbacks);
        }
        else {
          callbacks.run();
        }
      }
    };
    if (task instanceof Task.Backgroundable) {
      com.intellij.openapi.application.ApplicationManager.getApplication().executeOnPooledThread(work);
    }
    else {
      // A non-backgroundable task runs right here with no modal progress dialog, unlike the
      // platform.
      work.run();
    }
  }

  /** Shows the text as the current task's progress text (when it runs with an indicator). */
  public static void progress(String text) {
    ProgressIndicator indicator = getInstance().getProgressIndicator();
    if (indicator != null) indicator.setText(text);
  }

  public static void checkCanceled() {
    if (Thread.currentThread().isInterrupted()) throw new ProcessCanceledException();
  }
}
