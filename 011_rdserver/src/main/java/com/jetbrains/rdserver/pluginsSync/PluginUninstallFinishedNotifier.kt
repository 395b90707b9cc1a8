package com.jetbrains.rdserver.pluginsSync

import com.intellij.openapi.extensions.PluginId
import kotlinx.coroutines.CoroutineScope

internal class PluginUninstallFinishedNotifier(
  private val manager: BackendLanguagePluginsSyncManager,
  private val pluginId: PluginId,
) : suspend (CoroutineScope) -> Unit {
  /**
   * Waits for the client's answer before reporting. The plugin is marked checked before the
   * uninstall event is fired.
   */
  override suspend fun invoke(scope: CoroutineScope) {
    // Only a plugin that is still present on the client is marked as checked and reported as finished
    if (manager.pluginSync.isPluginInstalledOnClient.startSuspending(pluginId.idString)) {
      BackendLanguagePluginsSyncManager.alreadyCheckedPlugins.add(pluginId)
      manager.pluginSync.uninstallOnBackendFinished.fire(pluginId.idString)
    }
  }
}
