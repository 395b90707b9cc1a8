// Stand-in for the platform's TimeoutUtil: sleeping without the interruption to handle.
package com.intellij.util;

public final class TimeoutUtil {
  private TimeoutUtil() {
  }

  /**
   * Sleeps for the given milliseconds; an interruption ends the sleep early and stays set on the thread.
   */
  public static void sleep(long millis) {
    try {
      Thread.sleep(millis);
    }
    catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }
}
