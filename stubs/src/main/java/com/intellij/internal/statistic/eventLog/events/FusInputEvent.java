// Stand-in for the platform's statistics input event: the input (action place, event) an event was logged for.
package com.intellij.internal.statistic.eventLog.events;

import java.awt.AWTEvent;
import java.awt.event.ActionEvent;

public final class FusInputEvent {
  public final AWTEvent inputEvent;

  private FusInputEvent(AWTEvent inputEvent) {
    this.inputEvent = inputEvent;
  }

  public static FusInputEvent from(ActionEvent event) {
    return event == null ? null : new FusInputEvent(event);
  }
}
