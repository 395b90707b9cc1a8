package com.jetbrains.thinclient.connection

import com.intellij.openapi.components.service
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.thinclient.termination.TerminationAction

/** Application service: [signal] carries the action to run when the client terminates. */
class TerminationSignalProvider {
  /**
   * A Signal keeps no value: an action fired before a handler subscribes is lost.
   */
  val signal: Signal<TerminationAction> = Signal()

  companion object {
    @JvmStatic
    fun getInstance(): TerminationSignalProvider = service()
  }
}
