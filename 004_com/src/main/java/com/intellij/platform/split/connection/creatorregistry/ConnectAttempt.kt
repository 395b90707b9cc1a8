/*
 * Runs one connection attempt to a transport endpoint and reports the result through a shared
 * future and the registry. run() connects under a lifetime nested in the supplied one, stamps the
 * transport with the attempt id, asks the registry to verify it, then tries to complete the future
 * with it. Every failing branch, including a thrown exception, hands cleanup to
 * DefaultCreatorRegistry.finishCreator with the same arguments. The companion holds the message
 * fragments used in log lines; its initializer builds them once, and decodeString decodes each on
 * demand and caches it by index.
 */
package com.intellij.platform.split.connection.creatorregistry

import com.intellij.platform.split.connection.bandwidth.ConnectionState
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicInteger

/**
 * Every constructor value except lifetimeDefinition is forwarded unchanged to finishCreator on
 * failure paths; lifetimeDefinition's nested child is passed there instead.
 */
internal class ConnectAttempt(
  private val lifetimeDefinition: LifetimeDefinition,
  private val target: TransportEndpoint,
  private val description: String,
  private val attemptId: Int,
  private val registry: DefaultCreatorRegistry,
  private val connectionFuture: CompletableFuture<ClientTransport>,
  private val attemptCounter: AtomicInteger,
  private val key: String,
) {

  /**
   * Suspends while target.connect runs. A Throwable from the try body is caught, logged and turned
   * into a finishCreator call instead of propagating, unless that call itself throws.
   */
  suspend fun run() {
    // Only the low 32 bits, taken by toInt(), reach decodeString as its key argument.
    val decodeKey = 129598949652953L
    // Depth is read before the suspending connect, so the final step stores one more than this
    // earlier value rather than re-reading it.
    val depth = ClientTransport.Companion.currentDepth()
    val log = TransportLog.getLogger()
    if (log.isDebugEnabled) {
      // The debug guard keeps decodeString and string building off the path when debug logging is
      // off. In each call, the two integer expressions supply the fragment index input and the
      // decoding seed.
      log.debug("" + description + decodeString(1688574810 - (-20286).toChar().code, -1688574810 - -(-3760).toChar().code, decodeKey.toInt()))
    }
    // Nested in the constructor's lifetime, so terminating that parent also ends this attempt's
    // connection. On failure it is passed to finishCreator.
    val attemptLifetimeDefinition = lifetimeDefinition.createNested()
    try {
      if (log.isDebugEnabled) {
        log.debug("" + description + decodeString(1688574810 - (-20287).toChar().code, -1688574810 - -(-11263).toChar().code, decodeKey.toInt()) + target.getName())
      }
      // A null result means the endpoint produced no transport. It is handled as an ordinary
      // failure, not as an exception.
      val clientTransport: ClientTransport? = target.connect(attemptLifetimeDefinition)
      // Logged at info even when the result is null; the safe call then adds the text null to the
      // message.
      log.info("" + description + decodeString(1688574810 - (-20288).toChar().code, -1688574810 - -(-20970).toChar().code, decodeKey.toInt()) + (clientTransport?.getName()))
      if (clientTransport == null) {
        if (log.isDebugEnabled) {
          log.debug("" + description + decodeString(1688574810 - (-20289).toChar().code, -1688443740 + -(-2915).toChar().code, decodeKey.toInt()))
        }
        DefaultCreatorRegistry.Companion.finishCreator(attemptCounter, registry, connectionFuture, key, attemptId, description, target, attemptLifetimeDefinition)
        if (log.isDebugEnabled) {
          log.debug("" + description + decodeString(1688574810 - (-20290).toChar().code, -1688443740 + -(-3537).toChar().code, decodeKey.toInt()))
        }
        return
      }
      // The id is set before verification and before the future completes, so a consumer of the
      // future receives a tagged transport.
      clientTransport.setAttemptId(attemptId)
      // A false verdict sends the attempt to finishCreator without publishing the transport
      // through the future.
      val isValid: kotlin.Boolean = registry.verifyTransport(description, clientTransport)
      if (!isValid) {
        log.info("" + description + decodeString(1688574810 - (-20291).toChar().code, 1688574810 - (-24418).toChar().code, decodeKey.toInt()) + clientTransport.getName() + decodeString(1688574810 - (-20292).toChar().code, 1688574810 - (-22274).toChar().code, decodeKey.toInt()))
        DefaultCreatorRegistry.Companion.finishCreator(attemptCounter, registry, connectionFuture, key, attemptId, description, target, attemptLifetimeDefinition)
        if (log.isDebugEnabled) {
          log.debug("" + description + decodeString(1688574810 - (-20293).toChar().code, -1688574810 - -(-5737).toChar().code, decodeKey.toInt()))
        }
        return
      }
      log.info("" + description + decodeString(1688574810 - (-20278).toChar().code, -1688574810 - -(-14497).toChar().code, decodeKey.toInt()) + clientTransport.getName() + decodeString(1688574810 - (-20279).toChar().code, 1688443740 + (-1012).toChar().code, decodeKey.toInt()))
      // CompletableFuture.complete returns false if the future was already completed, including
      // exceptionally or by cancellation. So at most one transport is delivered through it.
      val result: kotlin.Boolean = connectionFuture.complete(clientTransport)
      if (log.isDebugEnabled) {
        log.debug("" + description + decodeString(1688574810 - (-20280).toChar().code, -1688574810 - -(-15451).toChar().code, decodeKey.toInt()) + clientTransport.getName() + decodeString(1688574810 - (-20281).toChar().code, -1688574810 - -(-2092).toChar().code, decodeKey.toInt()) + result)
      }
      if (!result) {
        log.warn("" + description + decodeString(1688574810 - (-20282).toChar().code, 1688574810 - (-25759).toChar().code, decodeKey.toInt()) + clientTransport.getName() + decodeString(1688574810 - (-20283).toChar().code, -1688443740 + -(-576).toChar().code, decodeKey.toInt()))
        // The transport that could not be delivered is closed through the registry first, then its
        // handle is disposed.
        registry.closeTransport(description, clientTransport)
        clientTransport.transportHandle().dispose()
        DefaultCreatorRegistry.Companion.finishCreator(attemptCounter, registry, connectionFuture, key, attemptId, description, target, attemptLifetimeDefinition)
        if (log.isDebugEnabled) {
          log.debug("" + description + decodeString(1688574810 - (-20293).toChar().code, -1688574810 - -(-5737).toChar().code, decodeKey.toInt()))
        }
        return
      }
      log.info("" + description + decodeString(1688574810 - (-20284).toChar().code, -1688574810 - -(-16072).toChar().code, decodeKey.toInt()) + clientTransport.getName())
      if (log.isDebugEnabled) {
        log.debug("" + description + decodeString(1688574810 - (-20293).toChar().code, -1688574810 - -(-5737).toChar().code, decodeKey.toInt()))
      }
    }

    catch (t: kotlin.Throwable) {
      // Covers a Throwable from connecting, verifying or completing. finishCreator still runs, and
      // the finally writes the closing debug line whether or not that call throws.
      try {
        log.debug("" + description + decodeString(1688574810 - (-20285).toChar().code, 1688574810 - (-2417).toChar().code, decodeKey.toInt()) + target.getName() + decodeString(1688574810 - (-20270).toChar().code, -1688574810 - -(-24946).toChar().code, decodeKey.toInt()) + t.message, t)
        DefaultCreatorRegistry.Companion.finishCreator(attemptCounter, registry, connectionFuture, key, attemptId, description, target, attemptLifetimeDefinition)
      }
      finally {
        if (log.isDebugEnabled) {
          log.debug("" + description + decodeString(1688574810 - (-20293).toChar().code, -1688574810 - -(-5737).toChar().code, decodeKey.toInt()))
        }
      }
    }

    // Only reached when the attempt completed normally or its failure was handled above
    if (ConnectionState.Companion.currentSession() != null) {
      // The return statements above skip this line. The depth therefore advances only after a
      // delivered transport or a handled exception, and only while a session exists.
      ClientTransport.Companion.setDepth(depth + 1)
    }
  }

  companion object {
    /**
     * Indexed by the low byte of a fragment's first char. The entry found is subtracted from both
     * bytes of the seed mix.
     */
    private val keyTable = intArrayOf(54, 4, 148, 188, 189, 219, 235, 195, 128, 23, 247, 92, 229, 236, 124, 216, 193, 10, 118, 40, 163, 121, 104, 71, 15, 221, 207, 129, 55, 88,
                                      187, 73, 220, 108, 2, 37, 106, 96, 120, 183, 101, 70, 151, 12, 13, 231, 3, 162, 157, 154, 125, 0, 51, 254, 67, 24, 90, 185, 130, 184, 56,
                                      119, 81, 116, 6, 222, 234, 244, 250, 30, 115, 168, 194, 41, 57, 227, 246, 63, 102, 217, 215, 174, 230, 209, 139, 39, 111, 78, 170, 199,
                                      136, 44, 5, 232, 74, 161, 192, 113, 160, 142, 38, 205, 158, 32, 82, 242, 233, 201, 127, 150, 225, 25, 98, 50, 141, 245, 143, 176, 48,
                                      52, 237, 83, 182, 103, 77, 29, 94, 47, 28, 93, 169, 224, 84, 165, 8, 16, 213, 159, 91, 252, 86, 17, 164, 1, 79, 60, 212, 95, 181, 76,
                                      198, 210, 36, 72, 117, 248, 34, 196, 22, 64, 178, 80, 186, 155, 241, 89, 26, 122, 100, 53, 112, 21, 7, 46, 42, 107, 49, 204, 132, 206,
                                      218, 138, 172, 14, 149, 19, 153, 18, 59, 255, 66, 177, 11, 31, 175, 126, 20, 68, 135, 146, 166, 251, 253, 203, 202, 179, 190, 97, 99,
                                      62, 85, 9, 240, 173, 228, 75, 109, 69, 61, 35, 144, 167, 133, 140, 180, 211, 214, 152, 145, 134, 27, 123, 43, 243, 33, 239, 197, 87,
                                      191, 65, 208, 156, 114, 45, 58, 105, 131, 249, 226, 200, 171, 223, 137, 238, 147, 110)

    /**
     * Seven rolling keys. Char i of a segment uses keys[i % 7], so i = 9 uses keys[2].
     */
    private val keys = intArrayOf(74, 24, 66, 125, 118, 18, 118)

    /**
     * Raw fragments built by init, indexed by the same value decodeString computes.
     */
    private val encodedStrings: Array<String?>
    /**
     * Lazy cache with one slot per fragment; every slot starts as null.
     */
    private val decodedStrings: Array<String?>

    init {
      // Two blobs of length-prefixed segments, each segment xor-ed with the blob's base value and the rolling keys
      val strings = arrayOfNulls<String>(18)
      // Next free slot in strings; it is advanced once per segment read.
      var count = 0
      var blob = ""
      var blobLength = "".length
      var segmentLength = '\u0015'.code
      var xorBase = 119
      // Starting at -1 makes the increment at the loop top land the first segment at index 0.
      var position = -1
      var secondBlob = false
      while (true) {
        // Steps over the length char that precedes every segment after the first.
        position++
        val chars = blob.substring(position, position + segmentLength).toCharArray()
        for (i in chars.indices) {
          // Each char is xored with the blob's base value combined with the rolling key for its
          // position.
          chars[i] = (chars[i].code xor (xorBase xor keys[i % keys.size])).toChar()
        }
        strings[count++] = String(chars).intern()
        position += segmentLength
        // While blob text remains, the char at position gives the next segment's length.
        if (position < blobLength) {
          segmentLength = blob[position].code
          continue
        }
        // After the second blob is used up, the loop ends. Otherwise the state is reset for the
        // second blob, with its own first length and base 39.
        if (secondBlob) {
          break
        }
        blob = ""
        blobLength = "".length
        segmentLength = '\u0019'.code
        position = -1
        xorBase = 39
        secondBlob = true
      }
      encodedStrings = strings
      decodedStrings = arrayOfNulls<String>(18)
    }

    // Decodes and caches one of the encoded message fragments
    private fun decodeString(id: Int, seed: Int, key: Int): String {
      // Only the low 16 bits are kept, so the result lies in 0..65535. It must fall below 18 to
      // index the arrays.
      val encodedIndex = (id xor key xor 0xffff9341.toInt()) and 0xffff
      if (decodedStrings[encodedIndex] == null) {
        val ca = encodedStrings[encodedIndex]!!.toCharArray()
        // The mask with 0xff keeps the lookup index within 0..255.
        val tableKey = keyTable[ca[0].code and 0xff]
        val mixed = seed xor key
        var k1 = (mixed and 0xff) - tableKey
        // Wraps the difference into 0..255. For example, a low byte of 10 with a table entry of 30
        // gives -20, which becomes 236.
        if (k1 < 0) {
          k1 += 256
        }
        var k2 = ((mixed and 0xffff) ushr 8) - tableKey
        if (k2 < 0) {
          k2 += 256
        }
        for (i in ca.indices) {
          // Even positions use k1 and odd positions use k2. After each char, the key is rotated
          // right by 3 within a byte and xored with the char just decoded, so every later char
          // depends on the earlier ones.
          if (i % 2 == 0) {
            ca[i] = (ca[i].code xor k1).toChar()
            k1 = (((k1 ushr 3) or (k1 shl 5)) xor ca[i].code) and 0xff
          }
          else {
            ca[i] = (ca[i].code xor k2).toChar()
            k2 = (((k2 ushr 3) or (k2 shl 5)) xor ca[i].code) and 0xff
          }
        }
        // The decoded fragment is interned and cached, so later calls with the same index skip
        // decoding.
        decodedStrings[encodedIndex] = String(ca).intern()
      }
      return decodedStrings[encodedIndex]!!
    }
  }
}
