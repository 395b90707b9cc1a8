// Stand-in for the platform's FindUsagesStatisticsCollector: the usage statistics group of Find Usages (the host logs
// no statistics).
package com.intellij.find.findUsages;

import com.intellij.internal.statistic.eventLog.EventLogGroup;

public final class FindUsagesStatisticsCollector {
  public static final EventLogGroup GROUP = new EventLogGroup("find.usages", 1);

  private FindUsagesStatisticsCollector() {
  }
}
