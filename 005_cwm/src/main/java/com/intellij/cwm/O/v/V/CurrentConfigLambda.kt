/*
 * Resolves the current lobby server configuration by suspending on the settings' currentConfig
 * flow until first, given a ConfigCollector built with null, returns a value.
 */
package com.intellij.cwm.O.v.V

import com.intellij.cwm.plugin.options.CodeWithMeSystemSettings
import com.intellij.cwm.plugin.options.LobbyServerConfiguration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first

internal class CurrentConfigLambda(private val settings: CodeWithMeSystemSettings) {
  suspend operator fun invoke(scope: CoroutineScope): LobbyServerConfiguration = settings.currentConfig.first(ConfigCollector(null))
}
