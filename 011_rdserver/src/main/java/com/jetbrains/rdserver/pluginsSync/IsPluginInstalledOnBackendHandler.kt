/*
 * Answers whether a plugin id counts as installed on the backend, as a suspend handler whose
 * Lifetime argument goes unused.
 */
package com.jetbrains.rdserver.pluginsSync

import com.intellij.ide.plugins.InstalledPluginsState
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.extensions.PluginId
import com.jetbrains.rd.util.lifetime.Lifetime

internal class IsPluginInstalledOnBackendHandler
  : suspend (Lifetime, String) -> Boolean {
  override suspend fun invoke(lifetime: Lifetime, pluginIdString: String): Boolean {
    val pluginId: PluginId = PluginId.getId(pluginIdString)
    if (InstalledPluginsState.getInstance().wasInstalled(pluginId)) return true
    if (PluginManagerCore.isPluginInstalled(pluginId)) {
      // A loaded plugin that the notifiers already put in alreadyCheckedPlugins is reported as not
      // installed.
      if (BackendLanguagePluginsSyncManager.alreadyCheckedPlugins.contains(pluginId)) return false
      return true
    }
    return false
  }
}
