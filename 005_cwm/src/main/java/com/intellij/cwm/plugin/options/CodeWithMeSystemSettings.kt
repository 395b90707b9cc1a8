package com.intellij.cwm.plugin.options

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import java.net.URL

/**
 * The application's pair-programming settings: the lobby server in use. A lobby URL given by the system property
 * [LOBBY_URL_PROPERTY] is fixed; otherwise the user's one (the default until set) is used and may be changed.
 */
class CodeWithMeSystemSettings(scope: CoroutineScope) {
  /**
   * Loading until the launched read completes.
   */
  private val config = MutableStateFlow<LobbyServerConfiguration>(LobbyServerConfiguration.Loading)

  @Volatile
  private var userLobbyUrl: String? = null

  val currentConfig: StateFlow<LobbyServerConfiguration> get() = config

  init {
    // The read runs on the given scope, so callers can still see Loading right after construction.
    scope.launch { config.value = readConfig() }
  }

  /** Keeps [url] as the user's lobby server. */
  fun setLobbyUrlToPropertiesComponent(url: URL) {
    userLobbyUrl = url.toString()
    // Reread at once; if the system property is set, the user's URL is kept but not used.
    config.value = readConfig()
  }

  private fun readConfig(): LobbyServerConfiguration {
    val fixed = System.getProperty(LOBBY_URL_PROPERTY)
    // The property always wins over the user's URL and makes the lobby not editable.
    val url = if (fixed != null) LobbyServerConfiguration.LobbyUrl(fixed, isEditable = false)
              else LobbyServerConfiguration.LobbyUrl(userLobbyUrl ?: DEFAULT_LOBBY_URL, isEditable = true)
    // Only Public is ever produced here.
    return LobbyServerConfiguration.Public(url)
  }

  companion object {
    const val LOBBY_URL_PROPERTY: String = "cwm.lobby.url"

    /** The lobby server used when none is set: the one the property cwm.lobby.default.url names, this machine by default. */
    val DEFAULT_LOBBY_URL: String = System.getProperty("cwm.lobby.default.url", "http://localhost:8080/")
  }
}
