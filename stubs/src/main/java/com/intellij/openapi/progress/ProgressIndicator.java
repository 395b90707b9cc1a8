// Stand-in for the platform's ProgressIndicator: the progress and cancellation of a running task.
package com.intellij.openapi.progress;

public interface ProgressIndicator {
  boolean isCanceled();

  void cancel();

  default void checkCanceled() {
    if (isCanceled()) throw new ProcessCanceledException();
  }

  void setText(String text);

  void setText2(String text);

  String getText2();

  /** The modality the task's UI work runs under: the one current when the indicator was made. */
  default com.intellij.openapi.application.ModalityState getModalityState() {
    return com.intellij.openapi.application.ModalityState.defaultModalityState();
  }

  void setFraction(double fraction);

  double getFraction();

  void setIndeterminate(boolean indeterminate);

  boolean isIndeterminate();

  /** Whether the task is still going: here, until it is cancelled. */
  default boolean isRunning() {
    return !isCanceled();
  }
}
