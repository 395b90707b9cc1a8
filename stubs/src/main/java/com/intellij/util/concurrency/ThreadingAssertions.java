// Stand-in for the platform's ThreadingAssertions: fails when UI-thread work runs on another thread.
package com.intellij.util.concurrency;

import javax.swing.SwingUtilities;

public final class ThreadingAssertions {
  /** Reports (logs, does not throw) work done without read access. */
  public static void softAssertReadAccess() {
    if (!com.intellij.openapi.application.ApplicationManager.getApplication().isReadAccessAllowed()) {
      com.intellij.openapi.diagnostic.Logger.getInstance(ThreadingAssertions.class)
        .warn("Read access is allowed from inside read-action only; current thread: " + Thread.currentThread());
    }
  }

  public static void assertEventDispatchThread() {
    if (!SwingUtilities.isEventDispatchThread()) {
      throw new IllegalStateException("Access is allowed from the event dispatch thread only; current thread: " + Thread.currentThread());
    }
  }
}
