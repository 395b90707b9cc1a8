// Stand-in for the platform's IdeaPluginDescriptor: what a loaded plugin is known by.
package com.intellij.ide.plugins;

import com.intellij.openapi.extensions.PluginId;

public interface IdeaPluginDescriptor {
  PluginId getPluginId();

  /** Whether the plugin is enabled: every loaded plugin is. */
  default boolean isEnabled() {
    return true;
  }

  /** The code of the paid product the plugin is: no part declares one, so none. */
  default String getProductCode() {
    return null;
  }
}
