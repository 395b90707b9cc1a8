// Stand-in for the platform's BackgroundableProcessIndicator: the indicator of a background task (the host shows no
// status bar, so it only holds the task's title, progress and cancellation).
package com.intellij.openapi.progress.impl;

import com.intellij.openapi.progress.EmptyProgressIndicator;
import com.intellij.openapi.progress.Task;

public class BackgroundableProcessIndicator extends EmptyProgressIndicator {
  public BackgroundableProcessIndicator(Task.Backgroundable task) {
    setText(task.getTitle());
  }
}
