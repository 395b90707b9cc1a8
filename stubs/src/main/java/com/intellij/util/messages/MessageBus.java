// Stand-in for the platform's MessageBus: hands out publishers that call every subscriber of a topic.
package com.intellij.util.messages;

import com.intellij.openapi.Disposable;

public interface MessageBus extends Disposable {
  MessageBusConnection connect();

  MessageBusConnection connect(Disposable parentDisposable);

  <L> L syncPublisher(Topic<L> topic);
}
