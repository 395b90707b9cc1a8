package com.intellij.cwm.O.v.V

import com.intellij.cwm.plugin.options.LobbyServerConfiguration
import kotlin.coroutines.Continuation

/** The test for the first lobby configuration worth using: any that is no longer loading. */
internal class ConfigCollector(private val completion: Continuation<*>?) : suspend (LobbyServerConfiguration) -> Boolean {
  /**
   * Only Loading is rejected; Disabled also counts as a settled configuration.
   */
  override suspend fun invoke(config: LobbyServerConfiguration): Boolean = config !is LobbyServerConfiguration.Loading
}
