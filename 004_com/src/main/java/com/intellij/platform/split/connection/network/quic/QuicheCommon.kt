package com.intellij.platform.split.connection.network.quic

import com.ochafik.lang.jnaerator.runtime.NativeSize
import java.io.IOException

/** The conversions and error codes of the quiche library's C interface. */
object QuicheCommon {
  /** quiche's error codes, -1 (done) to -19. */
  private val ERROR_NAMES = listOf(
    "DONE", "BUFFER_TOO_SHORT", "UNKNOWN_VERSION", "INVALID_FRAME", "INVALID_PACKET", "INVALID_STATE", "INVALID_STREAM_STATE",
    "INVALID_TRANSPORT_PARAM", "CRYPTO_FAIL", "TLS_FAIL", "FLOW_CONTROL", "STREAM_LIMIT", "STREAM_STOPPED", "STREAM_RESET",
    "FINAL_SIZE", "CONGESTION_CONTROL", "ID_LIMIT", "OUT_OF_IDENTIFIERS", "KEY_UPDATE",
  )

  /**
   * Maps -1 to DONE, -2 to BUFFER_TOO_SHORT, and so on; codes outside -1 to -19, and any positive
   * code, give "error <code>".
   */
  fun getQuicheErrorName(code: Int): String = ERROR_NAMES.getOrNull(-code - 1) ?: "error $code"

  /** Throws when [result] is an error code. */
  fun assertQuicheError(what: String, result: Long) {
    // Only negative results throw; zero and positive results are sizes or success. DONE (-1)
    // throws too.
    if (result < 0) throw IOException("$what failed: ${getQuicheErrorName(result.toInt())}")
  }

  /**
   * -1 is DONE: nothing more to read or send right now.
   */
  fun Long.isQuicheErrDone(): Boolean = this == -1L

  /**
   * Any nonzero byte counts as true, as in C.
   */
  fun Byte.toBoolean(): Boolean = this != 0.toByte()

  fun Boolean.toByte(): Byte = if (this) 1 else 0

  fun Int.toNativeSize(): NativeSize = NativeSize(toLong())
}
