package com.intellij.platform.split.connection.network.quic

import com.intellij.platform.split.connection.network.quic.QuicheCommon.toByte
import com.intellij.platform.split.connection.network.quic.QuicheCommon.toNativeSize
import com.sun.jna.Pointer
import java.time.Duration

/** A quiche configuration for the client transport. */
class QuicheConfig {
  /**
   * The native quiche config that every setter below writes into.
   */
  val pointer: Pointer = Quiche.native.quiche_config_new(Quiche.PROTOCOL_VERSION)

  /** An idle timeout, room for a megabyte in flight, a hundred streams, and the peer's certificate not checked. */
  fun setCommonSensibleOptions(idleTimeout: Duration) {
    val native = Quiche.native
    // quiche takes the idle timeout in milliseconds, so any precision below a millisecond is
    // dropped.
    native.quiche_config_set_max_idle_timeout(pointer, idleTimeout.toMillis())
    native.quiche_config_set_initial_max_data(pointer, WINDOW)
    native.quiche_config_set_initial_max_stream_data_bidi_local(pointer, WINDOW)
    native.quiche_config_set_initial_max_stream_data_bidi_remote(pointer, WINDOW)
    native.quiche_config_set_initial_max_streams_bidi(pointer, 100)
    native.quiche_config_verify_peer(pointer, false.toByte())
  }

  /** The application protocols offered, in the length-prefixed wire form. */
  fun setSupportedProtocols(vararg protocols: String) {
    // Each protocol becomes one length byte followed by its bytes, so "h3" gives 2, 'h', '3'. The
    // prefix is the char count held in one byte, so names are expected to be ASCII and shorter
    // than 256 chars.
    val wire = protocols.flatMap { listOf(it.length.toByte()) + it.encodeToByteArray().toList() }.toByteArray()
    QuicheCommon.assertQuicheError("application protocols", Quiche.native.quiche_config_set_application_protos(pointer, wire, wire.size.toNativeSize()).toLong())
  }

  companion object {
    /**
     * 1 shl 20 = 1,048,576 bytes, the one-megabyte flow-control window for the connection and for
     * each stream.
     */
    const val WINDOW = 1L shl 20
  }
}
