package com.intellij.cwm.connection

/** Where a session client finds the lobby server. */
interface SessionConfig {
  /**
   * BaseClient prefixes request paths to the url it is given, so trailing slashes matter to
   * callers.
   */
  fun getServerUrl(): String
}

/** A host's session on the lobby server: the host's server name and the key of the shared project. */
class LocalServerInfo(private val serverUrl: String, private val serverName: String, private val projectKey: String) : SessionConfig {
  /**
   * The server name and project key fill the matching fields of connect, disconnect and renew
   * payloads.
   */
  override fun getServerUrl(): String = serverUrl
  fun getServerName(): String = serverName
  fun getProjectKey(): String = projectKey
}

/** A guest's view of the lobby server, which it reaches with a token. */
class RemoteServerInfo(private val serverUrl: String) : SessionConfig {
  override fun getServerUrl(): String = serverUrl
}
