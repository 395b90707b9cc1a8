// Stand-in for the platform's statistics input event: the input (action place, event) an event was logged for.
package com.intellij.internal.statistic.eventLog.events;

public final class FusInputEvent {
}
