// Stand-in for the platform's DefaultPluginDescriptor: a plug-in descriptor made from an id and a class loader.
package com.intellij.openapi.extensions;

public final class DefaultPluginDescriptor implements PluginDescriptor {
  private final PluginId myId;
  private final ClassLoader myClassLoader;

  public DefaultPluginDescriptor(PluginId id, ClassLoader classLoader) {
    myId = id;
    myClassLoader = classLoader;
  }

  @Override
  public PluginId getPluginId() {
    return myId;
  }

  @Override
  public ClassLoader getPluginClassLoader() {
    return myClassLoader;
  }
}
