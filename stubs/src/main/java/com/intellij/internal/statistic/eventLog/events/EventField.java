// Stand-in for the platform's statistics event field: a named field of a logged event.
package com.intellij.internal.statistic.eventLog.events;

public abstract class EventField<T> {
}
