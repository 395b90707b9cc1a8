package com.jetbrains.thinclient.connection

import com.intellij.openapi.components.service
import com.jetbrains.rd.util.reactive.Signal

/** Application service: [signal] fires when the client is asked to disconnect. */
class SignalProvider {
  /**
   * A Signal keeps no value: a subscriber added later misses earlier fires.
   */
  val signal: Signal<Unit> = Signal()

  companion object {
    @JvmStatic
    fun getInstance(): SignalProvider = service()
  }
}
