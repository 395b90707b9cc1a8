/*
 * Stores a given list of graphics device models into a remote control session when invoked as a
 * suspending block.
 */
package com.jetbrains.thinclient.unattendedHost

import com.jetbrains.codeWithMe.model.RemoteControlSession
import com.jetbrains.codeWithMe.model.RemoteGraphicsDeviceModel
import kotlinx.coroutines.CoroutineScope

internal class UnattendedHostSessionGraphicsDevicesUpdater(private val session: RemoteControlSession,
                                                                  private val devicesModel: List<RemoteGraphicsDeviceModel>) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // The scope argument goes unused; each call sets the same list again.
    session.graphicsDevices.set(devicesModel)
  }
}
