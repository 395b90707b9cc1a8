package com.jetbrains.rdserver.pluginsSync

import com.intellij.openapi.extensions.PluginId
import com.jetbrains.codeWithMe.model.PluginSyncModel
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.util.concurrent.ConcurrentHashMap

/**
 * Keeps the language plug-ins of the backend and of one client in step over the client's [pluginSync] model:
 * it answers whether the backend has a plug-in, and tells the client when one it lacks was installed here
 * or one it still has was uninstalled here.
 */
class BackendLanguagePluginsSyncManager(private val lifetime: Lifetime, val pluginSync: PluginSyncModel) {
  init {
    // The handler is set when the manager is made, so the client's question is answered from then
    // on.
    pluginSync.isPluginInstalledOnBackend.setSuspend(IsPluginInstalledOnBackendHandler())
  }

  fun pluginInstalled(pluginId: PluginId): Job =
    lifetime.coroutineScope.launch(block = PluginInstallFinishedNotifier(this, pluginId))

  fun pluginUninstalled(pluginId: PluginId): Job =
    lifetime.coroutineScope.launch(block = PluginUninstallFinishedNotifier(this, pluginId))

  /**
   * This set is shared by all managers, so a plugin that one client was told of counts as absent
   * on the backend for every client.
   */
  companion object {
    /** Plug-ins whose state the client was told of already: the backend no longer counts them as its own. */
    val alreadyCheckedPlugins: MutableSet<PluginId> = ConcurrentHashMap.newKeySet()
  }
}
