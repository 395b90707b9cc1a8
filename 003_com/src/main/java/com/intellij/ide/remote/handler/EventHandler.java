package com.intellij.ide.remote.handler;

import com.intellij.internal.statistic.eventLog.events.FusInputEvent;

/** Logs the events of one target for an {@link EventLogger}: in its context, under its name, with its input event. */
public final class EventHandler {
  final EventLogger logger;
  final EventTarget target;
  final EventContext context;
  final String name;
  final FusInputEvent event;

  /**
   * key is taken but not kept; the other arguments are held as given, with no null check.
   */
  EventHandler(EventLogger logger, EventTarget target, EventContext context, String name, long key, FusInputEvent event) {
    this.logger = logger;
    this.target = target;
    this.context = context;
    this.name = name;
    this.event = event;
  }
}
