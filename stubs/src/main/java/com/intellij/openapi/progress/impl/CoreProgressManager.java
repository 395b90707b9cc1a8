// Stand-in for the platform's CoreProgressManager (the part the callers use): whether background tasks stay
// asynchronous in a headless run (they run synchronously unless the "intellij.progress.task.ignoreHeadless"
// system property is set).
package com.intellij.openapi.progress.impl;

import com.intellij.openapi.progress.ProgressManager;

public class CoreProgressManager extends ProgressManager {
  public static boolean shouldKeepTasksAsynchronousInHeadlessMode() {
    return Boolean.getBoolean("intellij.progress.task.ignoreHeadless");
  }
}
