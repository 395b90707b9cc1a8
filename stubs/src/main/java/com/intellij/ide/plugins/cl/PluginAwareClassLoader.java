// Stand-in for the platform's PluginAwareClassLoader: a class loader that knows the plug-in it loads.
package com.intellij.ide.plugins.cl;

import com.intellij.openapi.extensions.PluginDescriptor;

public interface PluginAwareClassLoader {
  PluginDescriptor getPluginDescriptor();
}
