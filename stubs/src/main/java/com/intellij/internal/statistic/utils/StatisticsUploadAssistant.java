// Stand-in for the platform's StatisticsUploadAssistant: whether usage statistics may be sent. This host has no statistics service and
// no user consent, so they may not.
package com.intellij.internal.statistic.utils;

public final class StatisticsUploadAssistant {
  private StatisticsUploadAssistant() {
  }

  public static boolean isSendAllowed() {
    return false;
  }
}
