package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.util.reactive.Property

/** The changing properties of a user in the protocol model. */
class RdUserProperties {
  /** Whether the user's client is connected now. */
  val connected: Property<Boolean> = Property(false)
}
