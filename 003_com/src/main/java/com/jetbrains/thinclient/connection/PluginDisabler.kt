/*
 * Asks the other side, through the plugin sync protocol helper, to disable one plugin by its id,
 * catching any exception and logging it instead of letting it propagate.
 */
package com.jetbrains.thinclient.connection

import com.intellij.openapi.diagnostic.getOrLogException
import com.intellij.openapi.extensions.PluginId
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.thinclient.pluginsSync.ThinClientPluginSyncProtocolHelper
import kotlinx.coroutines.CoroutineScope

internal class PluginDisabler(
  private val protocol: IProtocol,
  private val pluginId: PluginId
) {
  // Yields false whether or not disabling succeeds; a failure is only logged.
  suspend operator fun invoke(scope: CoroutineScope): Boolean =
    runCatching {
      // The helper takes the plain id string, not the PluginId object.
      ThinClientPluginSyncProtocolHelper.disablePlugin(protocol, pluginId.idString)
      false
    }.getOrLogException(PluginStateSynchronizer.LOG) ?: false
}
