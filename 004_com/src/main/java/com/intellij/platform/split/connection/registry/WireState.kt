package com.intellij.platform.split.connection.registry

import com.intellij.codeWithMe.ClientId
import com.intellij.platform.split.connection.bandwidth.LockedProperty
import com.intellij.platform.split.connection.wire.client.info.ClientInfo
import com.jetbrains.rd.util.reactive.Property

/** What is known of one client's wire: whose it is, how its connection stands, and how much data it holds. */
class WireState(val clientId: ClientId, val name: String, val displayName: String = name) {
  val status: LockedProperty = LockedProperty()
  val connected: Property<Boolean> = Property(false)

  /**
   * Null until the client's info is set.
   */
  @Volatile
  var clientState: ClientInfo? = null

  /**
   * Volatile so a size written on one thread is seen by readers on others.
   */
  @Volatile
  var dataSize: Long = 0
}
