package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.ISignal
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal

/** The model of a remote-control session: the graphics devices (displays) the client shows the host on. */
class RemoteControlSession {
  /**
   * Starts as an empty list, never null; a change replaces the whole list.
   */
  val graphicsDevices: IProperty<List<RemoteGraphicsDeviceModel>> = Property(emptyList())

  /** Asks the host to remove a user (by the value of the user's client id) from the session. */
  val kickUser: ISignal<String> = Signal()
}
