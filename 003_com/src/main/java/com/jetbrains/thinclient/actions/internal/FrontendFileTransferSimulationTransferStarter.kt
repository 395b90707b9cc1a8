/*
 * Starts a simulated file transfer with a fixed name and size, exposed as a suspending function of
 * a CoroutineScope.
 */
package com.jetbrains.thinclient.actions.internal

import com.jetbrains.rd.platform.codeWithMe.demo.FileTransferSimulationApi
import kotlinx.coroutines.CoroutineScope

// Starts the simulated transfer through the simulation API.
internal class FrontendFileTransferSimulationTransferStarter(
  private val fileName: String,
  private val fileSize: Long
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // The API instance is looked up on each call rather than kept in a field.
    val transferSimulationApi = FileTransferSimulationApi.getInstance()
    transferSimulationApi.launchTransfer(false, fileName, fileSize)
  }
}
