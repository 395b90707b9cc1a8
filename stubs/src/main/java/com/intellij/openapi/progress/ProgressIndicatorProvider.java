// Stand-in for the platform's ProgressIndicatorProvider: the cancellation check of ProgressManager.
package com.intellij.openapi.progress;

public final class ProgressIndicatorProvider {
  private ProgressIndicatorProvider() {
  }

  public static void checkCanceled() {
    ProgressManager.checkCanceled();
  }
}
