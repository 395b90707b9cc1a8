// Stand-in for the platform's MetricEvent: one value a project-state statistics collector reports (the event's id and
// its data). No statistics service is rebuilt: nothing sends it anywhere.
package com.intellij.internal.statistic.beans;

import java.util.Objects;

public final class MetricEvent {
  private final String myEventId;
  private final Object myData;

  public MetricEvent(String eventId, Object data) {
    myEventId = eventId;
    myData = data;
  }

  public String getEventId() {
    return myEventId;
  }

  public Object getData() {
    return myData;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof MetricEvent other && myEventId.equals(other.myEventId) && Objects.equals(myData, other.myData);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myEventId, myData);
  }

  @Override
  public String toString() {
    return myEventId + "=" + myData;
  }
}
