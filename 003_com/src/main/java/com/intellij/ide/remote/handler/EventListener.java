package com.intellij.ide.remote.handler;

/** Listens for the events an {@link EventLogger} logs. */
public final class EventListener {
  final EventLogger logger;

  /**
   * key is taken but not kept; only the logger is held.
   */
  EventListener(EventLogger logger, long key) {
    this.logger = logger;
  }
}
