package com.intellij.cwm.O.v.V

import com.intellij.cwm.plugin.options.CodeWithMeSystemSettings
import com.intellij.cwm.plugin.options.LobbyServerConfiguration
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import java.net.URI
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionStage

/** The project's link to the lobby server: a lobby it was told to connect to, else the one the settings name. */
class LobbyConnectionService(private val project: Project, private val scope: CoroutineScope) {
  @Volatile
  private var connected: URI? = null

  /** Uses the lobby server listening at [host]:[port]. */
  fun connect(host: String, port: Int) {
    connected = URI("http", null, host, port, "/", null, null)
  }

  /** The lobby server's URL, once the settings are read. */
  fun getLobbyUrl(): CompletionStage<URI> {
    connected?.let { return CompletableFuture.completedFuture(it) }
    val settings = ApplicationManager.getApplication().getService(CodeWithMeSystemSettings::class.java)
    val result = CompletableFuture<URI>()
    scope.launch {
      settings.currentConfig.first { it !is LobbyServerConfiguration.Loading }.let { config ->
        when (config) {
          is LobbyServerConfiguration.Public -> result.complete(URI(config.url.serverURL))
          is LobbyServerConfiguration.Enterprise -> result.complete(URI(config.url.serverURL))
          else -> result.completeExceptionally(IllegalStateException("No lobby server: $config"))
        }
      }
    }
    return result
  }

  companion object {
    fun getInstance(project: Project): LobbyConnectionService = project.service<LobbyConnectionService>()
  }
}
