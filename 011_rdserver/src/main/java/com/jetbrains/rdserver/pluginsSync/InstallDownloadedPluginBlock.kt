/*
 * A suspend block over a CoroutineScope that ignores the scope and runs install on the given
 * PluginDownloader.
 */
package com.jetbrains.rdserver.pluginsSync

import com.intellij.openapi.updateSettings.impl.PluginDownloader
import kotlinx.coroutines.CoroutineScope

internal class InstallDownloadedPluginBlock(
  private val downloader: PluginDownloader,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    downloader.install()
  }
}
