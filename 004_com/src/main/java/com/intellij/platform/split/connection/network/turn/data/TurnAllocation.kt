package com.intellij.platform.split.connection.network.turn.data

import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import org.ice4j.TransportAddress

/**
 * A relay address allocated on a TURN server: it lives while [lifetime] does and is refreshed a minute before it
 * expires.
 */
class TurnAllocation(val relayedAddress: TransportAddress, val mappedAddress: TransportAddress, val lifetime: LifetimeDefinition) {
  @Volatile
  private var expiresAt = 0L

  /**
   * Until expireIn is first called, expiresAt is 0 and a refresh is always due.
   */
  val isRefreshRequired: Boolean get() = System.currentTimeMillis() >= expiresAt - REFRESH_MARGIN_MS

  fun expireIn(seconds: Int) {
    // The 1000L widens to Long before multiplying; a 600 s lifetime is due for refresh after 540
    // s.
    expiresAt = System.currentTimeMillis() + seconds * 1000L
  }

  override fun toString(): String = "allocation $relayedAddress"

  companion object {
    const val REFRESH_MARGIN_MS = 60_000L
  }
}
