/*
 * Reports whether the web deployment plugin, found by its plugin ID, is installed, has a
 * descriptor and is enabled; if any of these is missing, the result is false.
 */
package com.jetbrains.php;

import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.ide.plugins.PluginManagerCore;
import com.intellij.openapi.extensions.PluginId;

public final class PhpDeploymentAwareUtil {
  public static boolean isDeploymentPluginEnabled() {
    PluginId id = PluginId.getId("com.jetbrains.plugins.webDeployment");
    IdeaPluginDescriptor ideaPluginDescriptor = PluginManagerCore.getPlugin(id);
    return PluginManagerCore.isPluginInstalled(id) && ideaPluginDescriptor != null && ideaPluginDescriptor.isEnabled();
  }
}
