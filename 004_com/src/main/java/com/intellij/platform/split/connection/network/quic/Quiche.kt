/*
 * Gives Kotlin callers JNA access to the quiche QUIC library through a binding and a thin wrapper
 * around it. Both are made on first access and then shared, so a missing library fails at that
 * first access. The wrapper passes every argument through and returns the native result as is:
 * byte results are C flags (nonzero is true), and negative sizes are quiche error codes that
 * QuicheCommon can name.
 */
package com.intellij.platform.split.connection.network.quic

import com.ochafik.lang.jnaerator.runtime.NativeSize
import com.jetbrains.quiche.stubs.quiche_recv_info
import com.jetbrains.quiche.stubs.quiche_send_info
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.ptr.LongByReference
import com.sun.jna.ptr.PointerByReference
import java.nio.ByteBuffer

/**
 * The quiche native library, loaded on first use (it must be on the library path); [library] leaves out the error
 * code that stream reads and writes report besides their result.
 */
@Suppress("FunctionName")
object Quiche {
  /**
   * QuicheConfig passes this to quiche_config_new as the version number.
   */
  const val PROTOCOL_VERSION = 1

  /**
   * by lazy is synchronized by default, so concurrent first uses load the library only once.
   */
  val native: QuicheNative by lazy { Native.load("quiche", QuicheNative::class.java) }

  val library: Library by lazy { Library(native) }

  class Library(private val native: QuicheNative) {
    fun quiche_connect(serverName: String, scid: ByteArray, scidLen: NativeSize, local: Pointer, localLen: Int, peer: Pointer,
                       peerLen: Int, config: Pointer): PointerByReference =
      native.quiche_connect(serverName, scid, scidLen, local, localLen, peer, peerLen, config)

    fun quiche_conn_recv(conn: PointerByReference, buf: ByteBuffer, bufLen: NativeSize, info: quiche_recv_info): NativeSize =
      native.quiche_conn_recv(conn, buf, bufLen, info)

    fun quiche_conn_send(conn: PointerByReference, out: ByteBuffer, outLen: NativeSize, info: quiche_send_info): NativeSize =
      native.quiche_conn_send(conn, out, outLen, info)

    fun quiche_conn_timeout_as_nanos(conn: PointerByReference): Long = native.quiche_conn_timeout_as_nanos(conn)
    fun quiche_conn_timeout_as_millis(conn: PointerByReference): Long = native.quiche_conn_timeout_as_millis(conn)
    fun quiche_conn_on_timeout(conn: PointerByReference) = native.quiche_conn_on_timeout(conn)
    fun quiche_conn_is_established(conn: PointerByReference): Byte = native.quiche_conn_is_established(conn)
    fun quiche_conn_is_in_early_data(conn: PointerByReference): Byte = native.quiche_conn_is_in_early_data(conn)
    fun quiche_conn_is_closed(conn: PointerByReference): Byte = native.quiche_conn_is_closed(conn)
    fun quiche_conn_readable(conn: PointerByReference): Pointer = native.quiche_conn_readable(conn)
    fun quiche_stream_iter_next(iter: Pointer, streamId: LongByReference): Byte = native.quiche_stream_iter_next(iter, streamId)
    fun quiche_stream_iter_free(iter: Pointer) = native.quiche_stream_iter_free(iter)

    /**
     * A throwaway LongByReference fills the native call's last argument, so callers see only the
     * returned count or a negative quiche code.
     */
    fun quiche_conn_stream_recv(conn: PointerByReference, streamId: Long, out: ByteBuffer, bufLen: NativeSize, fin: ByteBuffer): NativeSize =
      native.quiche_conn_stream_recv(conn, streamId, out, bufLen, fin, LongByReference())

    /**
     * As with receive, the extra out-parameter is discarded, and the result is the byte count
     * taken or a negative code.
     */
    fun quiche_conn_stream_send(conn: PointerByReference, streamId: Long, buf: ByteArray, bufLen: NativeSize, fin: Byte): NativeSize =
      native.quiche_conn_stream_send(conn, streamId, buf, bufLen, fin, LongByReference())

    fun quiche_conn_close(conn: PointerByReference, app: Byte, err: Long, reason: Pointer?, reasonLen: NativeSize): Int =
      native.quiche_conn_close(conn, app, err, reason, reasonLen)

    /**
     * After quiche_conn_free, the handle must not be passed to any other call here.
     */
    fun quiche_conn_free(conn: PointerByReference) = native.quiche_conn_free(conn)
  }
}
