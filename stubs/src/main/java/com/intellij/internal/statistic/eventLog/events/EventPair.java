// Stand-in for the platform's EventPair: a statistics event field with its value.
package com.intellij.internal.statistic.eventLog.events;

public final class EventPair<T> {
  private final EventField<T> myField;
  private final T myData;

  public EventPair(EventField<T> field, T data) {
    myField = field;
    myData = data;
  }

  @Override
  public String toString() {
    return myField + "=" + myData;
  }
}
