package com.intellij.platform.split.connection.network.turn.data

import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicReference

/** A channel bound on the TURN server to one peer; a binding lasts [LIFETIME_MS] and is refreshed a minute before. */
class ChannelInfo(val channelNumber: Char, val peerAddress: InetSocketAddress) {
  val state: AtomicReference<ChannelState> = AtomicReference(ChannelState.PENDING)

  /**
   * Stays 0 until the first update, which makes an ACTIVE binding due at once.
   */
  @Volatile
  private var expiresAt = 0L

  /**
   * Due from 540 s after the last update (600_000 minus 60_000 ms), and only while ACTIVE.
   */
  val isRefreshRequired: Boolean
    get() = state.get() == ChannelState.ACTIVE && System.currentTimeMillis() >= expiresAt - REFRESH_MARGIN_MS

  fun updateChannelLifetimeFromNow() {
    expiresAt = System.currentTimeMillis() + LIFETIME_MS
  }

  companion object {
    const val LIFETIME_MS = 600_000L
    const val REFRESH_MARGIN_MS = 60_000L
  }
}
