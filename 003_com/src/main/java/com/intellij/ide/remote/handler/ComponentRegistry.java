package com.intellij.ide.remote.handler;

import com.intellij.ide.remote.ApplicationContext;

/** The contexts of the event loggers, as {@link EventLogger} keeps them. */
final class ComponentRegistry {
  private ComponentRegistry() {
  }

  /**
   * Only forwards to EventLogger; the contexts are held there, not in this class.
   */
  static ApplicationContext[] getContexts() {
    return EventLogger.getHandlers();
  }

  static void setContexts(ApplicationContext[] contexts) {
    EventLogger.setHandlers(contexts);
  }
}
