package com.intellij.cwm.plugin.options

/** Which lobby server pair-programming sessions go through. */
sealed interface LobbyServerConfiguration {
  /** The configuration is still being read. */
  object Loading : LobbyServerConfiguration

  /** Pair programming is switched off. */
  object Disabled : LobbyServerConfiguration

  /** The public lobby server, or another one the user set. */
  data class Public(val url: LobbyUrl) : LobbyServerConfiguration

  /** A lobby server of the user's organisation. */
  data class Enterprise(val url: LobbyUrl) : LobbyServerConfiguration

  /** A lobby server's address, and whether the user may change it. */
  data class LobbyUrl(val serverURL: String, val isEditable: Boolean)
}
