/*
 * Runs a QUIC client connection to one peer over a shared datagram socket, using the quiche native
 * library through JNA. Socket callbacks queue the peer's datagrams and signal `wakeupQueue`. A
 * dedicated thread then owns the native connection: it feeds datagrams to quiche, drives its
 * timers and tracks the connecting, connected and closed states. The same thread drains readable
 * streams into `receivedQueue`, writes `toSendQueue` items to stream 4 and flushes outgoing
 * packets to the peer. Callers only touch the queues and `connected`. Ending the lifetime joins
 * the thread, which frees the native connection on exit.
 */
package com.intellij.platform.split.connection.network.quic

import com.intellij.openapi.diagnostic.trace
import com.intellij.platform.split.connection.bandwidth.CancelledValue
import com.intellij.platform.split.connection.bandwidth.ClosedState
import com.intellij.platform.split.connection.bandwidth.ConnectedState
import com.intellij.platform.split.connection.bandwidth.ConnectingState
import com.intellij.platform.split.connection.bandwidth.LockedProperty
import com.intellij.platform.split.connection.network.IDatagramSocketWrapper
import com.intellij.platform.split.connection.network.quic.QuicheCommon.assertQuicheError
import com.intellij.platform.split.connection.network.quic.QuicheCommon.getQuicheErrorName
import com.intellij.platform.split.connection.network.quic.QuicheCommon.isQuicheErrDone
import com.intellij.platform.split.connection.network.quic.QuicheCommon.toBoolean
import com.intellij.platform.split.connection.network.quic.QuicheCommon.toByte
import com.intellij.platform.split.connection.network.quic.QuicheCommon.toNativeSize
import com.jetbrains.quiche.stubs.quiche_recv_info
import com.jetbrains.quiche.stubs.quiche_send_info
import com.jetbrains.rd.platform.codeWithMe.util.ThreadUtil
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rd.util.reactive.adviseWithPrev
import com.jetbrains.rd.util.string.printToString
import com.ochafik.lang.jnaerator.runtime.NativeSize
import com.sun.jna.Memory
import com.sun.jna.Pointer
import com.sun.jna.ptr.LongByReference
import com.sun.jna.ptr.PointerByReference
import java.io.IOException
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.time.Duration
import java.util.concurrent.BlockingDeque
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.random.Random

/**
 * The lifetime scopes the socket subscriptions, the state logging and the worker thread.
 * `idleTimeout` only reaches the quiche config.
 */
internal class QuicClientStreamTransport(
  private val lifetime: Lifetime,
  private val localSocket: IDatagramSocketWrapper,
  private val peer: InetSocketAddress,
  private val hostName: String,
  private val idleTimeout: Duration,
) : QuicStreamTransport() {

  /**
   * Built from a decoded prefix plus the peer address, and prepended to every log line so that
   * several transports on one socket can be told apart.
   */
  override val name: String = decodeString(1685677390, 1685659091, 89452969528213L.toInt()) + peer

  override val receivedQueue: BlockingDeque<ByteArray> = LinkedBlockingDeque()
  override val toSendQueue: BlockingDeque<ByteArray> = LinkedBlockingDeque()
  /**
   * This is the single wake signal shared by all producers: incoming datagrams, the constructor
   * and re-queued sends. Each element lets the worker's wait return once.
   */
  override val wakeupQueue: BlockingDeque<Boolean> = LinkedBlockingDeque()
  private val myConnectionState: LockedProperty = LockedProperty()
  override val connected: LockedProperty get() = myConnectionState

  /**
   * Only the socket callback writes here and only the worker thread reads. This keeps every quiche
   * call on one thread.
   */
  private val socketReceivedDatagrams: LinkedBlockingQueue<Pair<InetSocketAddress, ByteArray>> = LinkedBlockingQueue()

  /**
   * The `!!` means construction throws a NullPointerException if the socket has no local address
   * yet.
   */
  private val localSockAddress = localSocket.localAddress!!.quicheSockAddr
  private val peerSockAddr = peer.quicheSockAddr

  init {
    // Logs each state transition. The first notification has no previous value, hence
    // `asNullable`.
    myConnectionState.adviseWithPrev(lifetime) { previous, current ->
      logger.info(stateChangeMessage(previous.asNullable, current))
    }

    // Runs on the socket's delivery thread and never touches `connection`. That is why it can be
    // registered before `connection` is initialized below.
    localSocket.adviseOnSpecificAddressPackets(lifetime, peer) { datagramBytes ->
      logger.trace {
        name + decodeString(-239037891, -239029297, 132456552398037L.toInt()) + peer.printToString() +
        decodeString(-239037892, -239022490, 132456552398037L.toInt()) + datagramBytes.size
      }
      socketReceivedDatagrams.add(peer to datagramBytes)
      wakeupQueue.add(true)
    }

    // Datagrams from any other address are only traced and then dropped.
    localSocket.adviseOnRemainingPackets(lifetime) { addr, datagramBytes ->
      if (logger.isTraceEnabled) {
        logger.trace(name + decodeString(-1374872665, -1374872429, 119239802189123L.toInt()) + addr.printToString() +
                     decodeString(-1374872662, -1374861328, 119239802189123L.toInt()) + datagramBytes.size)
      }
    }

    // Pre-signals the queue so the worker's first wait returns at once and the initial handshake
    // packets go out without waiting for a timeout.
    wakeupQueue.add(true)
  }

  /**
   * Kotlin runs initializers in declaration order. This field must sit after the callback setup
   * and before the next init block, because the thread started there reads it immediately.
   */
  private val connection: PointerByReference = quicConnection()

  init {
    logger.trace { name + decodeString(1685677389, -1685663324, 89452969528213L.toInt()) }

    // Daemon thread at the highest Java priority, so it never keeps the JVM alive.
    val quicThread = thread(isDaemon = true,
                            name = decodeString(1685677388, 1685666629, 89452969528213L.toInt()) + peer,
                            priority = 10) {
      quicThread()
    }

    // The thread is joined before the state is set. By then the worker's finally block has already
    // freed the native connection.
    lifetime.onTermination {
      logger.trace { name + decodeString(-1839642495, -1839635958, 91558273164900L.toInt()) }
      ThreadUtil.gracefullyJoinThread(quicThread)
      myConnectionState.trySetValue(ClosedState)
    }
  }

  private fun quicConnection(): PointerByReference {
    val key = 122578129270899L.toInt()
    // Random 16-byte source connection ID, passed together with its length as a NativeSize.
    val scid = Random.nextBytes(16)
    val config = QuicheConfig().apply {
      setCommonSensibleOptions(idleTimeout)
      setSupportedProtocols(decodeString(-237349211, -237346639, key), decodeString(-237349212, 237360352, key))
    }
    // `hostName` is passed as the server name. The returned pointer is freed only by the worker
    // thread's finally block.
    return Quiche.library.quiche_connect(hostName, scid, NativeSize(scid.size.toLong()),
                                         localSockAddress.quicheSockAddr, localSockAddress.nativeSize,
                                         peerSockAddr.quicheSockAddr, peerSockAddr.nativeSize,
                                         config.pointer)
  }

  private fun quicThread() {
    val key = 11444508513773L.toInt()
    // 512 bytes of native memory that back every `quiche_send_info` built in the send loop. The
    // same block is reused for each packet.
    val memory = Memory(512L)
    try {
      // 64 KiB buffer shared by stream reads and packet output. This is safe only because the two
      // phases run one after the other on this thread.
      val buf = ByteBuffer.allocate(65536)
      // One-byte out-flag written by `quiche_conn_stream_recv`. When it is set after a read, the
      // connection is closed below.
      val readErrorByRef = ByteBuffer.allocate(1)
      logger.info(name + decodeString(-1579336904, 1579327573, key))
      while (LockedProperty.isRunning(myConnectionState)) {
        logger.trace {
          name + decodeString(-1579336897, 1579320223, key) + Quiche.library.quiche_conn_timeout_as_millis(connection) +
          decodeString(-1579336898, 1579344090, key)
        }

        // Sleeps until quiche's next timer deadline. A negative value, which is how a 64-bit
        // unsigned maximum reads as a signed Long, falls back to one second.
        val nanos = Quiche.library.quiche_conn_timeout_as_nanos(connection).takeIf { it >= 0 } ?: 1_000_000_000L // 1 second
        // The returned element is ignored. Any signal, or the deadline, starts one pass; extra
        // signals just cause further immediate passes.
        wakeupQueue.poll(nanos, TimeUnit.NANOSECONDS)
        if (lifetime.isNotAlive || !LockedProperty.isRunning(myConnectionState)) {
          logger.info(name + decodeString(-1579336899, 1579348705, key) + myConnectionState.value +
                      decodeString(-1579336900, 1579323893, key) + lifetime.isAlive)
          break
        }

        // Drains every queued datagram. The receive info always names the peer as source, which
        // holds because the callback only queues packets from `peer`. A negative result goes to
        // `assertQuicheError`, and any throw from it leaves the loop through the Throwable
        // handler.
        while (true) {
          val datagram = socketReceivedDatagrams.poll() ?: break
          logger.trace {
            name + decodeString(-1579336925, 1579336096, key) + datagram.first.printToString() +
            decodeString(-1579336926, 1579338207, key) + datagram.second.size.toNativeSize()
          }
          val recvInfo = quiche_recv_info(
            peerSockAddr.quicheSockAddr,
            peerSockAddr.size(),
            localSockAddress.quicheSockAddr,
            localSockAddress.size(),
          )
          val recvResult = Quiche.library.quiche_conn_recv(connection, ByteBuffer.wrap(datagram.second), datagram.second.size.toNativeSize(), recvInfo)
          assertQuicheError(decodeString(-1579336927, 1579348588, key), recvResult.toLong())
        }

        // Called on every pass, whether the wait timed out or was woken.
        Quiche.library.quiche_conn_on_timeout(connection)

        // Promotes the state to connected once the handshake completes.
        if (myConnectionState.value == ConnectingState) {
          val established = Quiche.library.quiche_conn_is_established(connection).toBoolean()
          logger.trace { name + decodeString(-1579336928, 1579326415, key) + established }
          if (established) {
            myConnectionState.set(ConnectedState)
          }
        }
        // A close while still connecting is reported as a cancellation carrying a
        // QuicTimeoutException. A close after connecting becomes ClosedState. Either way the loop
        // exits.
        if (Quiche.library.quiche_conn_is_closed(connection).toBoolean()) {
          when (myConnectionState.value) {
            ConnectedState -> {
              myConnectionState.set(ClosedState)
              break
            }
            ConnectingState -> {
              myConnectionState.set(CancelledValue(QuicTimeoutException(decodeString(-1579336921, -1579326285, key))))
              break
            }
          }
        }

        if (LockedProperty.canReceive(myConnectionState)) {
          // The iterator is native memory, so the finally block frees it even when a read throws.
          val readable = Quiche.library.quiche_conn_readable(connection)
          try {
            while (true) {
              val streamId = LongByReference()
              if (!Quiche.library.quiche_stream_iter_next(readable, streamId).toBoolean()) {
                break
              }
              // One read of at most 64 KiB per readable stream per pass.
              val streamRead = Quiche.library.quiche_conn_stream_recv(connection, streamId.value, buf, buf.capacity().toNativeSize(), readErrorByRef).toLong()
              assertQuicheError(decodeString(-1579336922, 1579339888, key), streamRead)
              logger.trace {
                name + decodeString(-1579336923, -1579336463, key) + streamId.value + " " + streamRead +
                decodeString(-1579336924, 1579348060, key)
              }
              // Copied because `buf` is overwritten by the next read and by the send phase.
              val readBytesArray = buf.array().copyOf(streamRead.toInt())
              receivedQueue.add(readBytesArray)

              // When the flag is set, the connection is closed with error code 0 and no reason,
              // and the state becomes ClosedState. The break leaves only the stream loop, so the
              // send loop below still runs this pass and flushes the close packet.
              if (readErrorByRef.get(0).toBoolean()) {
                logger.info(name + decodeString(-1579336917, 1579321919, key))
                val result = Quiche.library.quiche_conn_close(
                  connection,
                  true.toByte(),
                  0L,
                  Pointer.NULL,
                  0.toNativeSize(),
                )
                if (result < 0) {
                  logger.warn(decodeString(-1579336918, -1579333928, key) + getQuicheErrorName(result))
                }
                myConnectionState.set(ClosedState)
                break
              }
            }
          }
          finally {
            Quiche.library.quiche_stream_iter_free(readable)
          }
        }

        // Sending is allowed after the handshake, or earlier while early data is accepted.
        val established = Quiche.library.quiche_conn_is_established(connection).takeIf { it.toBoolean() } != null
        val early = Quiche.library.quiche_conn_is_in_early_data(connection).takeIf { it.toBoolean() } != null
        logger.trace {
          name + decodeString(-1579336919, -1579350043, key) + established +
          decodeString(-1579336920, -1579345257, key) + early
        }

        if (established || early) {
          while (true) {
            val data = toSendQueue.poll() ?: break
            // Every payload goes to stream 4 and never sets fin.
            val written = Quiche.library.quiche_conn_stream_send(
              connection,
              4,
              data,
              data.size.toNativeSize(),
              false.toByte(),
            ).toLong()
            // If quiche reports Done, the payload goes back to the head of the queue and is
            // retried on the wakeup that `addToSendQueue` posts.
            if (written.isQuicheErrDone()) {
              logger.trace { decodeString(-1579336913, -1579331063, key) + data.size }
              addToSendQueue(data)
              break
            } else {
              assertQuicheError(decodeString(-1579336914, 1579325620, key), written)
              if (written > data.size) {
                throw IOException(decodeString(-1579336915, -1579329290, key) + written +
                                  decodeString(-1579336916, -1579351899, key) + data.size)
              }
              // On a partial write only the unsent tail is re-queued at the head. For example,
              // 1000 bytes with 600 written re-queues the last 400, and the loop then polls that
              // tail again.
              if (written < data.size) {
                logger.trace {
                  name + decodeString(-1579336941, 1579329184, key) + written +
                  decodeString(-1579336942, -1579324769, key) + data.size
                }
                addToSendQueue(data.copyOfRange(written.toInt(), data.size))
                // nothing of the data was accepted, retry on the next wakeup
                if (written == 0L) {
                  break
                }
              }
            }
          }
        }
        // Repeats until quiche reports Done, so every packet that is ready this pass goes out.
        while (true) {
          // Generate outgoing QUIC packets for the connection.
          buf.rewind()
          logger.trace {
            name + decodeString(-1579336943, 1579324026, key) + buf.capacity() +
            decodeString(-1579336944, -1579351720, key) + buf.printToString()
          }
          // Each pass wraps the same 512-byte native block. The destination it would report is not
          // read; packets always go to `peer`.
          val quicheSendInfo = quiche_send_info(memory)
          val len = Quiche.library.quiche_conn_send(connection, buf, buf.capacity().toNativeSize(), quicheSendInfo).toLong()

          logger.trace { name + decodeString(-1579336937, 1579320852, key) + len + decodeString(-1579336938, 1579336783, key) }
          if (len.isQuicheErrDone()) {
            break
          }
          assertQuicheError(decodeString(-1579336939, -1579326715, key), len)
          logger.trace { name + decodeString(-1579336940, 1579333187, key) + len + decodeString(-1579336933, 1579341039, key) }
          try {
            logger.trace {
              name + decodeString(-1579336934, 1579331740, key) + len +
              decodeString(-1579336935, 1579325737, key) + localSocket.localAddress.printToString() +
              decodeString(-1579336936, -1579345254, key) + peer.printToString()
            }
            // Copied because `buf` is reused for the next packet.
            val bytes = buf.array().copyOf(len.toInt())
            localSocket.send(bytes, peer)
          }
          catch (e: IOException) {
            // A send failure is only logged. The loop continues with the next packet and the
            // connection stays open.
            logger.warn(name + decodeString(-1579336931, -1579344425, key) + e.message, e)
          }
        }
      }
    }
    catch (i: InterruptedException) {
      // An interrupt during the wait ends the thread without changing the state. The termination
      // handler then sets ClosedState.
      logger.info(name + decodeString(-1579336957, -1579331937, key))
    }
    catch (e: Throwable) {
      logger.warn(name + decodeString(-1579336959, -1579319917, key) + e.message, e)
      // Any other failure, including one from `assertQuicheError` or the IOException above, ends
      // the connection as a cancellation carrying the cause.
      myConnectionState.set(CancelledValue(e))
    } finally {
      // The only place the native connection is freed. It runs on the thread that owned it,
      // however the loop ended.
      Quiche.library.quiche_conn_free(connection)
      // JNA's `Memory.clear` zeroes the send-info block.
      memory.clear()
      logger.info(name + decodeString(-1579336958, 1579328572, key))
    }
  }

  private fun addToSendQueue(arr: ByteArray) {
    // Pushed to the front so a returned payload or tail is sent before newer items, which keeps
    // the stream bytes in order.
    toSendQueue.addFirst(arr)
    // Signals the worker so the retry does not wait for quiche's next timer.
    wakeupQueue.add(true)
  }

  private companion object {
    private val encodedStrings: Array<String?>

    // Unpacks the encoded string table from its two packed blocks.
    init {
      val strings = arrayOfNulls<String>(60)
      var count = 0
      var data = ""
      var partLength = 8
      var xorKey = 73
      var secondBlock = false
      var position = -1
      while (true) {
        position++
        val part = data.substring(position, position + partLength).toCharArray()
        var j = 0
        do {
          val mask = when (j % 7) {
            0 -> 19
            1 -> 4
            2 -> 114
            3 -> 84
            4 -> 14
            5 -> 90
            else -> 24
          }
          part[j] = (part[j].code xor (xorKey xor mask)).toChar()
          j++
        }
        while (j < part.size)
        strings[count++] = String(part).intern()
        position += partLength
        // After a part, the next character gives the length of the following part. When a block
        // runs out, the loop switches once to the second block with its own length and key, and
        // then stops.
        if (position < data.length) {
          partLength = data[position].code
          continue
        }
        if (secondBlock) {
          break
        }
        secondBlock = true
        data = ""
        partLength = 33
        xorKey = 74
        position = -1
      }
      encodedStrings = strings
    }

    private val decodedStrings = arrayOfNulls<String>(60)

    // Decodes and caches the table entry selected by index and salt.
    private fun decodeString(index: Int, seed: Int, salt: Int): String {
      // The table slot comes from XOR-ing `index`, `salt` and a constant, kept to 16 bits.
      val slot = (index xor salt xor 0x6ede) and 0xffff
      // Each slot is decoded at most once and then served from `decodedStrings`.
      if (decodedStrings[slot] == null) {
        val chars = encodedStrings[slot]!!.toCharArray()
        // The code of the first character, masked to 0..255, selects an offset from a fixed
        // 256-entry table.
        val offset = when (chars[0].code and 0xff) {
          0 -> 56; 1 -> 99; 2 -> 88; 3 -> 253; 4 -> 194; 5 -> 6; 6 -> 125; 7 -> 39
          8 -> 211; 9 -> 29; 10 -> 193; 11 -> 218; 12 -> 16; 13 -> 1; 14 -> 103; 15 -> 86
          16 -> 25; 17 -> 197; 18 -> 213; 19 -> 246; 20 -> 166; 21 -> 168; 22 -> 227; 23 -> 58
          24 -> 188; 25 -> 18; 26 -> 133; 27 -> 223; 28 -> 65; 29 -> 44; 30 -> 47; 31 -> 147
          32 -> 181; 33 -> 95; 34 -> 61; 35 -> 172; 36 -> 219; 37 -> 179; 38 -> 207; 39 -> 119
          40 -> 84; 41 -> 42; 42 -> 63; 43 -> 77; 44 -> 152; 45 -> 9; 46 -> 114; 47 -> 131
          48 -> 75; 49 -> 97; 50 -> 71; 51 -> 139; 52 -> 51; 53 -> 177; 54 -> 236; 55 -> 67
          56 -> 174; 57 -> 200; 58 -> 235; 59 -> 251; 60 -> 149; 61 -> 27; 62 -> 48; 63 -> 118
          64 -> 148; 65 -> 208; 66 -> 21; 67 -> 210; 68 -> 96; 69 -> 85; 70 -> 126; 71 -> 145
          72 -> 241; 73 -> 217; 74 -> 20; 75 -> 69; 76 -> 93; 77 -> 91; 78 -> 158; 79 -> 111
          80 -> 153; 81 -> 98; 82 -> 190; 83 -> 165; 84 -> 142; 85 -> 192; 86 -> 50; 87 -> 19
          88 -> 24; 89 -> 78; 90 -> 242; 91 -> 45; 92 -> 34; 93 -> 109; 94 -> 155; 95 -> 136
          96 -> 117; 97 -> 36; 98 -> 79; 99 -> 254; 100 -> 162; 101 -> 229; 102 -> 80; 103 -> 41
          104 -> 38; 105 -> 76; 106 -> 132; 107 -> 206; 108 -> 8; 109 -> 55; 110 -> 189; 111 -> 82
          112 -> 128; 113 -> 216; 114 -> 0; 115 -> 215; 116 -> 72; 117 -> 102; 118 -> 225; 119 -> 3
          120 -> 201; 121 -> 244; 122 -> 135; 123 -> 11; 124 -> 23; 125 -> 221; 126 -> 68; 127 -> 108
          128 -> 146; 129 -> 87; 130 -> 232; 131 -> 151; 132 -> 127; 133 -> 150; 134 -> 46; 135 -> 66
          136 -> 37; 137 -> 115; 138 -> 195; 139 -> 220; 140 -> 170; 141 -> 134; 142 -> 73; 143 -> 186
          144 -> 107; 145 -> 110; 146 -> 141; 147 -> 203; 148 -> 202; 149 -> 224; 150 -> 205; 151 -> 237
          152 -> 196; 153 -> 100; 154 -> 191; 155 -> 250; 156 -> 121; 157 -> 52; 158 -> 156; 159 -> 106
          160 -> 28; 161 -> 105; 162 -> 239; 163 -> 154; 164 -> 176; 165 -> 32; 166 -> 122; 167 -> 40
          168 -> 212; 169 -> 222; 170 -> 104; 171 -> 90; 172 -> 57; 173 -> 10; 174 -> 5; 175 -> 163
          176 -> 101; 177 -> 171; 178 -> 33; 179 -> 231; 180 -> 116; 181 -> 74; 182 -> 123; 183 -> 89
          184 -> 144; 185 -> 252; 186 -> 187; 187 -> 184; 188 -> 70; 189 -> 167; 190 -> 12; 191 -> 143
          192 -> 4; 193 -> 234; 194 -> 35; 195 -> 182; 196 -> 249; 197 -> 43; 198 -> 140; 199 -> 233
          200 -> 60; 201 -> 240; 202 -> 53; 203 -> 112; 204 -> 124; 205 -> 22; 206 -> 14; 207 -> 198
          208 -> 64; 209 -> 138; 210 -> 180; 211 -> 248; 212 -> 15; 213 -> 129; 214 -> 120; 215 -> 7
          216 -> 255; 217 -> 238; 218 -> 130; 219 -> 137; 220 -> 178; 221 -> 226; 222 -> 247; 223 -> 164
          224 -> 17; 225 -> 173; 226 -> 81; 227 -> 204; 228 -> 94; 229 -> 26; 230 -> 30; 231 -> 183
          232 -> 49; 233 -> 243; 234 -> 157; 235 -> 92; 236 -> 62; 237 -> 185; 238 -> 228; 239 -> 245
          240 -> 2; 241 -> 230; 242 -> 160; 243 -> 13; 244 -> 209; 245 -> 161; 246 -> 169; 247 -> 175
          248 -> 83; 249 -> 31; 250 -> 159; 251 -> 199; 252 -> 113; 253 -> 214; 254 -> 54
          else -> 59
        }
        // Two starting keys come from the low and high bytes of `seed xor salt`, each reduced by
        // the offset and wrapped back into 0..255.
        val mixed = seed xor salt
        var evenKey = (mixed and 0xff) - offset
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - offset
        if (oddKey < 0) {
          oddKey += 256
        }
        // Even and odd positions use separate rolling keys. After each character its key is
        // rotated right by 3 within a byte and XOR-ed with the decoded character, so each output
        // depends on everything before it at that parity.
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        decodedStrings[slot] = String(chars).intern()
      }
      return decodedStrings[slot]!!
    }
  }
}
