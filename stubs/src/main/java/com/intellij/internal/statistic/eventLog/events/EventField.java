// Stand-in for the platform's statistics event field: a named field of a logged event.
package com.intellij.internal.statistic.eventLog.events;

public abstract class EventField<T> {
  public EventPair<T> with(T data) {
    return new EventPair<>(this, data);
  }
}
