// Stand-in for the platform's EventLogGroup: a named, versioned group of statistics events.
package com.intellij.internal.statistic.eventLog;

import com.intellij.internal.statistic.eventLog.events.EventId;
import com.intellij.internal.statistic.eventLog.events.VarargEventId;

import com.intellij.internal.statistic.eventLog.events.EventField;
import com.intellij.internal.statistic.eventLog.events.EventId1;
import com.intellij.internal.statistic.eventLog.events.EventId2;
import com.intellij.internal.statistic.eventLog.events.EventId3;

/**
 * Register methods only build an id text of group, event and version, ignoring the fields, unlike
 * the platform, whose events keep their fields.
 */
public final class EventLogGroup {
  private final String myId;
  private final int myVersion;

  public EventLogGroup(String id, int version) {
    myId = id;
    myVersion = version;
  }

  public String getId() {
    return myId;
  }

  public EventId registerEvent(String eventId) {
    return new EventId(myId + "." + eventId + " v" + myVersion);
  }

  public VarargEventId registerVarargEvent(String eventId, EventField<?>... fields) {
    return new VarargEventId(myId + "." + eventId + " v" + myVersion);
  }

  public <T> EventId1<T> registerEvent(String eventId, EventField<T> field) {
    return new EventId1<>(myId + "." + eventId + " v" + myVersion);
  }

  public <T1, T2, T3> EventId3<T1, T2, T3> registerEvent(String eventId, EventField<T1> field1, EventField<T2> field2, EventField<T3> field3) {
    return new EventId3<>(myId + "." + eventId + " v" + myVersion);
  }

  public <T1, T2> EventId2<T1, T2> registerEvent(String eventId, EventField<T1> field1, EventField<T2> field2) {
    return new EventId2<>(myId + "." + eventId + " v" + myVersion);
  }
}
