/*
 * Suspends while collecting a locked property's values, turning each one into a state on the given
 * manager through ConnectionStateCollector.
 */
package com.intellij.platform.split.connection.state.core

import com.intellij.platform.split.connection.bandwidth.LockedProperty
import com.jetbrains.rd.util.reactive.asFlow
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
suspend fun LockedProperty.bindTo(clientConnectionState: ConnectionStateManager) {
  asFlow().collect(ConnectionStateCollector(clientConnectionState))
}
