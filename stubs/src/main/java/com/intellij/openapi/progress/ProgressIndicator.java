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

  void setFraction(double fraction);

  double getFraction();

  void setIndeterminate(boolean indeterminate);

  boolean isIndeterminate();
}
