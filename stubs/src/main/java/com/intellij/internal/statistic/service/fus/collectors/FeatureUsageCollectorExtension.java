// Stand-in for the platform's FeatureUsageCollectorExtension (extension "com.intellij.statistics.collectorExtension"): the
// fields a plug-in adds to an event of another group of usage statistics.
package com.intellij.internal.statistic.service.fus.collectors;

import com.intellij.internal.statistic.eventLog.events.EventField;

import java.util.List;

public interface FeatureUsageCollectorExtension {
  String getGroupId();

  String getEventId();

  List<EventField> getExtensionFields();
}
