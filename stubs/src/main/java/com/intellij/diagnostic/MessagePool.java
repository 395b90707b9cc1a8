// Stand-in for the platform's MessagePool: the IDE errors reported while the application runs, and their listeners.
package com.intellij.diagnostic;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MessagePool {
  private static final MessagePool INSTANCE = new MessagePool();

  private final List<LogMessage> errors = new CopyOnWriteArrayList<>();
  private final List<MessagePoolListener> listeners = new CopyOnWriteArrayList<>();

  public static MessagePool getInstance() {
    return INSTANCE;
  }

  /**
   * Keeps every error however many arrive, unlike the platform pool, which stops adding them once
   * it holds a set number.
   */
  public void addIdeFatalMessage(LogMessage message) {
    errors.add(message);
    for (MessagePoolListener listener : listeners) listener.newEntryAdded(message);
  }

  public List<LogMessage> getFatalErrors() {
    return List.copyOf(errors);
  }

  public void addListener(MessagePoolListener listener) {
    listeners.add(listener);
  }

  public void removeListener(MessagePoolListener listener) {
    listeners.remove(listener);
  }
}
