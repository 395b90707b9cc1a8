// Stand-in for the platform's message bus: publishers call the subscribers and the listeners that the
// plugin descriptors declare for the topic (created on first publication, in the bus owner's container).
package com.intellij.util.messages.impl;

import com.intellij.openapi.Disposable;
import com.intellij.serviceContainer.ComponentManagerImpl;
import com.intellij.util.messages.MessageBus;
import com.intellij.util.messages.MessageBusConnection;
import com.intellij.util.messages.Topic;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MessageBusImpl implements MessageBus {
  private final ComponentManagerImpl owner;
  private final List<Connection> connections = new CopyOnWriteArrayList<>();
  private final Map<String, List<Object>> declaredListeners = new ConcurrentHashMap<>();

  public MessageBusImpl(ComponentManagerImpl owner) {
    this.owner = owner;
  }

  @Override
  public MessageBusConnection connect() {
    Connection connection = new Connection();
    connections.add(connection);
    return connection;
  }

  @Override
  public MessageBusConnection connect(Disposable parentDisposable) {
    // The parent is ignored, so the connection stays until disconnected; the platform disconnects
    // it when the parent is disposed.
    return connect();
  }

  @Override
  @SuppressWarnings("unchecked")
  public <L> L syncPublisher(Topic<L> topic) {
    Class<L> listenerClass = topic.getListenerClass();
    return (L)Proxy.newProxyInstance(listenerClass.getClassLoader(), new Class<?>[]{listenerClass}, (proxy, method, args) -> {
      if (method.getDeclaringClass() == Object.class) {
        return objectMethod(proxy, method, args);
      }
      // Only this bus's own handlers are called and the broadcast direction is ignored, unlike the
      // platform, which also delivers to child buses.
      for (Object handler : handlers(topic)) {
        try {
          method.invoke(handler, args);
        }
        catch (InvocationTargetException e) {
          throw e.getCause();
        }
      }
      return null;
    });
  }

  private List<Object> handlers(Topic<?> topic) {
    List<Object> result = new ArrayList<>(declaredListeners.computeIfAbsent(topic.getListenerClass().getName(), owner::createDeclaredListeners));
    for (Connection connection : connections) {
      for (Object[] subscription : connection.subscriptions) {
        if (subscription[0] == topic) result.add(subscription[1]);
      }
    }
    return result;
  }

  private static Object objectMethod(Object proxy, Method method, Object[] args) {
    switch (method.getName()) {
      case "equals": return proxy == args[0];
      case "hashCode": return System.identityHashCode(proxy);
      default: return "publisher " + proxy.getClass().getInterfaces()[0].getName();
    }
  }

  @Override
  public void dispose() {
    connections.clear();
    declaredListeners.clear();
  }

  private final class Connection implements MessageBusConnection {
    private final List<Object[]> subscriptions = new CopyOnWriteArrayList<>();

    @Override
    public <L> void subscribe(Topic<L> topic, L handler) {
      subscriptions.add(new Object[]{topic, handler});
    }

    @Override
    public void disconnect() {
      connections.remove(this);
    }

    @Override
    public void dispose() {
      disconnect();
    }
  }
}
