// Stand-in for the platform's PluginDescriptor: a loaded plug-in's id and class loader.
package com.intellij.openapi.extensions;

public interface PluginDescriptor {
  PluginId getPluginId();

  ClassLoader getPluginClassLoader();
}
