/*
 * Runs one client's connection handshake. It reads a request and checks whether it may proceed. It
 * serializes the client's project model, waits for acceptance and passes that data on. It then
 * hands the client to the handler and atomically records a ConnectionRequest as the manager's
 * state. Failures are sorted by exception type: a ConnectionException becomes a reply plus either
 * a decline or a failure, cancellation gets a best-effort empty reply and is rethrown, and a
 * closed channel or any other error goes to the manager. Log text comes from a lazily filled
 * string cache in the companion object.
 */
package com.intellij.platform.split.connection.handshake

import com.intellij.openapi.diagnostic.debug
import com.intellij.platform.split.connection.ConnectionDeclineReason
import com.intellij.platform.split.connection.bandwidth.ConnectionDeclineMessage
import com.intellij.platform.split.connection.bandwidth.ConnectionDefaults
import com.intellij.platform.split.connection.bandwidth.ConnectionException
import com.intellij.platform.split.connection.bandwidth.ConnectionStatus
import com.intellij.platform.split.connection.io.channel.ConnectionAuthMessage
import com.intellij.platform.split.connection.io.channel.ConnectionEmptyMessage
import com.intellij.platform.split.connection.creatorregistry.ClientState
import java.nio.channels.ClosedChannelException
import java.util.concurrent.CancellationException

/**
 * Works entirely through the manager's channels, handler and state, plus the client's project
 * model.
 */
internal class ConnectionNegotiation(private val manager: ConnectionManager, private val context: ClientState) {

  suspend fun run() {
    // Converting the long literal to Int keeps only its low 32 bits, and every decode call in run
    // mixes that value into both the slot index and the keys.
    val salt = 42577375167860L.toInt()
    with(SessionLog.IMPL) {
      // a rejected request reports its end with its own message instead of the common one
      var rejected = false
      try {
        logger.info("${manager.name}${decode(1364368076, -1364364931, salt)}")

        val request = manager.fetchRequest()
        logger.info("${manager.name}${decode(1364368077, 1364383827, salt)}$request")

        // The early return still passes through finally, which sees rejected as true.
        if (!manager.isAcceptable(request)) {
          logger.info("${manager.name}${decode(1364368078, -1364391628, salt)}$request")
          rejected = true
          return
        }

        logger.debug { "${manager.name}${decode(1364368072, 1364389598, salt)}" }
        // The snapshot is taken before acceptance is awaited, so the data sent later reflects the
        // model at this point.
        val projects = context.projectModel().serialize()
        logger.debug { "${manager.name}${decode(1364368073, 1364375355, salt)}" }

        logger.debug { "${manager.name}${decode(1364368074, 1364371833, salt)}" }
        manager.awaitAccept(manager.sessionId())

        // These steps run in sequence, each suspending until done: send the snapshot, wait for
        // close, prepare the session, send the defaults, then start the handler's handshake.
        manager.sendPending(manager.sessionId(), projects)
        manager.awaitClose()
        manager.prepare(manager.sessionId())
        manager.outgoing.send(ConnectionDefaults)
        manager.handler.handshake(context)

        // The state may change between get and compareAndExchange; the exchange returns the value
        // it found, and only a match with the value read means the swap happened. A retry can
        // reset an idle model more than once.
        while (true) {
          val state = manager.state.get()
          if (state == ConnectionManager.IdleState) {
            context.projectModel().reset()
          }
          if (manager.state.compareAndExchange(state, ConnectionRequest(context)) == state) {
            break
          }
        }
        logger.info("${manager.name}${decode(1364368075, 1364387565, salt)}")
      }
      catch (t: ConnectionException) {
        logger.info("${manager.name}${decode(1364368069, -1364378261, salt)}${t.status}${decode(1364368070, -1364378418, salt)}${t.message}")
        val status = t.status
        // error throws IllegalStateException from inside this catch, so the later catch clauses of
        // the same try do not see it, and only finally runs.
        if (status == ConnectionStatus.ACCEPTED) {
          error(decode(1364368071, -1364364281, salt))
        }
        // PASSWORD_REQUIRED gets an empty message, while every other status is sent back inside an
        // auth message with an empty byte array.
        val payload =
          if (status == ConnectionStatus.PASSWORD_REQUIRED) {
            ConnectionEmptyMessage()
          }
          else {
            ConnectionAuthMessage(t.status, byteArrayOf())
          }
        try {
          manager.handler.send(payload)
        }
        catch (t: ClosedChannelException) {
          logger.warn("${manager.name}${decode(1364368064, 1364390133, salt)}${t.message}", t)
        }
        // Only these two statuses send a decline to the peer; every other status is reported
        // through fail.
        when (status) {
          ConnectionStatus.USER_DECLINED -> manager.outgoing.send(ConnectionDeclineMessage(ConnectionDeclineReason.UserDeclined))
          ConnectionStatus.GUEST_LIMIT_REACHED -> manager.outgoing.send(ConnectionDeclineMessage(ConnectionDeclineReason.GuestLimitReached))
          else -> manager.fail(t)
        }
      }
      catch (t: CancellationException) {
        logger.info("${manager.name}${decode(1364368065, 1364380098, salt)}${t.message}")
        try {
          manager.handler.send(ConnectionEmptyMessage())
        }
        catch (t: ClosedChannelException) {
          // ignore
        }
        throw t
      }
      catch (t: ClosedChannelException) {
        // Channel closure outside the ConnectionException path goes to closeOnIoError instead of
        // fail.
        logger.warn("${manager.name}${decode(1364368066, 1364390872, salt)}${t.message}", t)
        manager.closeOnIoError()
      }
      catch (t: Throwable) {
        logger.warn("${manager.name}${decode(1364368067, -1364367583, salt)}${t.message}", t)
        manager.fail(t)
      }
      finally {
        if (rejected) {
          logger.info("${manager.name}${decode(1364368079, -1364383067, salt)}${manager.connected.value}")
        }
        else {
          logger.info("${manager.name}${decode(1364368068, 1364385361, salt)}${manager.connected.value}")
        }
      }
    }
  }

  private companion object {
    /**
     * Cycled by character position modulo 7 while chunks are unmasked.
     */
    private val ROUND_KEYS = intArrayOf(86, 19, 98, 108, 110, 100, 64)

    /**
     * Indexed by the low byte of a stored string's first character, which gives 256 possible
     * slots.
     */
    private val CHAR_SHIFTS = intArrayOf(
      145, 255, 213, 185, 102, 173, 199, 111, 142, 27, 202, 105, 3, 134, 44, 241,
      201, 67, 125, 88, 234, 154, 82, 128, 171, 138, 187, 179, 0, 50, 180, 83,
      101, 78, 73, 22, 164, 49, 5, 231, 162, 126, 10, 196, 160, 221, 190, 32,
      239, 106, 129, 223, 109, 147, 12, 207, 6, 17, 167, 163, 151, 143, 211, 247,
      4, 116, 120, 132, 52, 72, 18, 71, 41, 156, 182, 89, 37, 98, 243, 36,
      100, 31, 194, 53, 39, 238, 218, 176, 220, 169, 1, 68, 54, 210, 224, 103,
      15, 95, 11, 43, 178, 139, 195, 42, 13, 74, 96, 166, 16, 110, 19, 251,
      40, 8, 157, 99, 28, 97, 26, 236, 107, 153, 55, 57, 63, 158, 135, 30,
      124, 25, 177, 149, 112, 29, 113, 46, 226, 33, 90, 188, 117, 204, 235, 181,
      2, 214, 184, 108, 35, 217, 186, 152, 7, 65, 252, 193, 198, 76, 64, 23,
      121, 61, 87, 21, 168, 137, 20, 14, 38, 85, 93, 250, 34, 200, 80, 253,
      174, 119, 9, 141, 254, 246, 45, 84, 24, 118, 237, 244, 131, 133, 230, 191,
      248, 69, 115, 197, 91, 148, 227, 159, 228, 70, 59, 62, 229, 79, 146, 81,
      92, 161, 209, 77, 242, 130, 205, 56, 75, 123, 170, 47, 245, 127, 212, 172,
      165, 144, 140, 104, 206, 122, 215, 94, 216, 225, 203, 222, 183, 192, 189, 208,
      155, 60, 66, 136, 232, 249, 51, 175, 240, 150, 58, 114, 48, 86, 219, 233,
    )

    /**
     * The second unpack continues writing at the count returned by the first.
     */
    private val encodedStrings: Array<String?> = arrayOfNulls<String>(17).also {
      val count = unpack("", 27, 127, it, 0)
      unpack("", 39, 99, it, count)
    }

    /**
     * A null slot means that string has not been computed yet.
     */
    private val decodedStrings = arrayOfNulls<String>(17)

    // splits a blob of length-prefixed chunks and unmasks each chunk into target
    private fun unpack(blob: String, firstLength: Int, mask: Int, target: Array<String?>, start: Int): Int {
      var count = start
      var length = firstLength
      var offset = 0
      while (true) {
        // Each chunk is `length` characters long, and the character right after it gives the next
        // chunk's length.
        val chars = blob.substring(offset, offset + length).toCharArray()
        var index = 0
        do {
          chars[index] = (chars[index].code xor (mask xor ROUND_KEYS[index % 7])).toChar()
          index++
        }
        while (index < chars.size)
        target[count++] = String(chars).intern()
        offset += length
        if (offset >= blob.length) {
          return count
        }
        length = blob[offset].code
        offset++
      }
    }

    // lazily decodes and caches the string selected by id
    private fun decode(id: Int, seed: Int, salt: Int): String {
      // Only the low 16 bits are kept, and the result must fall within the 17 cache slots.
      val index = (id xor salt xor 0x1fb8) and 0xffff
      if (decodedStrings[index] == null) {
        val chars = encodedStrings[index]!!.toCharArray()
        val shift = CHAR_SHIFTS[chars[0].code and 0xff]
        val mixed = seed xor salt
        // Subtracting the shift can go negative, and adding 256 wraps it back into a byte; for
        // example 10 − 30 = −20 becomes 236.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            // The key is rotated right by 3 within a byte and then XORed with the character just
            // produced, so each character depends on those before it at the same parity.
            evenKey = ((evenKey ushr 3) or (evenKey shl 5) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = ((oddKey ushr 3) or (oddKey shl 5) xor chars[i].code) and 0xff
          }
        }
        // Cached here, so later calls with the same index return the same interned instance.
        decodedStrings[index] = String(chars).intern()
      }
      return decodedStrings[index]!!
    }
  }
}
