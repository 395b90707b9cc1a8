// Stand-in for the platform's PerformInBackgroundOption: whether a background task's progress starts in the background.
package com.intellij.openapi.progress;

public interface PerformInBackgroundOption {
  /** Always in the background, with no dialog to send it there. */
  PerformInBackgroundOption DEAF = () -> true;
  PerformInBackgroundOption ALWAYS_BACKGROUND = () -> true;

  boolean shouldStartInBackground();
}
