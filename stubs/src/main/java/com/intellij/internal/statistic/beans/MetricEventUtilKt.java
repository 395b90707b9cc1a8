// Stand-in for the platform's metric helpers (MetricEventUtil.kt): a count is reported as a metric only when it is not zero.
package com.intellij.internal.statistic.beans;

import com.intellij.internal.statistic.eventLog.events.EventFields;
import com.intellij.internal.statistic.eventLog.events.EventPair;
import com.intellij.internal.statistic.eventLog.events.VarargEventId;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class MetricEventUtilKt {
  private MetricEventUtilKt() {
  }

  public static void addCounterIfNotZero(Set<MetricEvent> set, VarargEventId eventId, int count) {
    addCounterIfNotZero(set, eventId, count, List.of());
  }

  public static void addCounterIfNotZero(Set<MetricEvent> set, VarargEventId eventId, int count, List<? extends EventPair<?>> data) {
    if (count == 0) return;
    List<EventPair<?>> pairs = new ArrayList<>(data);
    pairs.add(EventFields.Count.with(count));
    set.add(eventId.metric(pairs));
  }
}
