/*
 * Keeps a concurrent list of transport endpoints and opens one connection by racing all of them.
 * Each endpoint connects in its own coroutine under a nested lifetime, and its result must pass a
 * verification round trip before it may complete a shared future. The first verified transport
 * wins, later verified ones are sent a close message, and failures are counted until every
 * endpoint has failed. connect waits on that future under the configured connect timeout. Log and
 * error text comes from a companion-object table that is split into chunks at class load and
 * decoded per slot on first use.
 */
package com.intellij.platform.split.connection.creatorregistry

import com.intellij.platform.split.connection.TransportType
import com.intellij.platform.split.connection.core.protocol.messages.ControlMessages
import com.intellij.platform.split.connection.core.protocol.messages.VerificationReply
import com.intellij.platform.split.connection.core.transport.errors.TransportConnectionException
import com.intellij.platform.split.connection.util.config.settings.ConnectionTimeouts
import com.intellij.platform.split.connection.util.coroutines.ConnectionCoroutines
import com.intellij.util.containers.ConcurrentList
import com.intellij.util.containers.ContainerUtil
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.future.await
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Every nested lifetime created by connect hangs off the constructor lifetime, so terminating it
 * also ends any connection attempts still in flight.
 */
internal class DefaultCreatorRegistry(private val lifetime: Lifetime) : CreatorRegistry {
  /**
   * The concurrent list lets creators be added while connect is iterating or coroutines are
   * reading its size.
   */
  private val creators: ConcurrentList<TransportEndpoint> = ContainerUtil.createConcurrentList<TransportEndpoint>()

  /**
   * Reads the companion-level counter, so the total is shared by every registry instance and
   * counts only connect calls that got past the empty check.
   */
  fun getConnectionCount(): Int {
    return createdCount.get()
  }

  /**
   * Returns a snapshot copy, so callers cannot change the registry through the result.
   */
  override fun getCreators(): List<TransportEndpoint> {
    return creators.toList()
  }

  override fun addCreator(creator: TransportEndpoint) {
    creators.add(creator)
  }

  /**
   * The parameter shadows the field here: forEach walks the argument list and addCreator appends
   * each item to the field.
   */
  override fun addCreators(creators: List<TransportEndpoint>) {
    creators.forEach { addCreator(it) }
  }

  /**
   * Filters the live list and returns a new list, which may be empty if no endpoint has the given
   * type.
   */
  override fun getCreatorsByType(transportType: TransportType): List<TransportEndpoint> {
    return creators.filter { it.getTransportType() == transportType }
  }

  /**
   * Suspends until one endpoint yields a verified ClientState, throwing if the registry is empty,
   * if all endpoints fail, or if the connect timeout expires first.
   */
  override suspend fun connect(transportLifetime: Lifetime): ClientState {
    val stringKey = 84500744335693L
    val log = TransportLog.logger
    log.info("${decryptString(1557766950 - 11297, -1557766950 - -15672, stringKey.toInt())}${creators.size}")

    if (creators.isEmpty()) {
      throw TransportConnectionException(decryptString(1557766950 - 11296, 1557766950 - 17404, stringKey.toInt()))
    }

    // Shared by all launched coroutines: complete succeeds only once, so this future decides which
    // transport wins.
    val completableFuture = CompletableFuture<ClientState>()

    // Parent of each creator's lifetime; terminating it on timeout cancels every attempt that is
    // still pending.
    val lifetimeDefinition = lifetime.createNested()
    // getAndIncrement gives each call a distinct index, such as 0 for the first call, used in the
    // connection names.
    val connectionIndex = createdCount.getAndIncrement()
    val baseConnectionName = "${decryptString(1557766950 - 11295, -1557766950 - -16226, stringKey.toInt())}$connectionIndex"

    transportLifetime.onTermination {
      logCreatorClosed(baseConnectionName)
    }

    // Counts failed creators; onCreatorFailed increments it and compares it with the list size.
    val transportsPending = AtomicInteger(0)
    // Iterates a snapshot so that endpoints added during this call are not launched.
    val creatorsCopy = creators.toList()

    creatorsCopy.forEach { creator ->
      val transportType = creator.getTransportType()
      val connectionName = "${decryptString(1557766950 - 11294, 1557766950 - (-29562).toChar().code, stringKey.toInt())}" +
                           "${transportType.getStringId()}" +
                           "${decryptString(1557766950 - 11293, 1557766950 - 14865, stringKey.toInt())}$connectionIndex"
      if (TransportLog.logger.isDebugEnabled) TransportLog.logger.debug("$connectionName${decryptString(1557766950 - 11292, -1557766950 - -16001, stringKey.toInt())}${creator.getName()}", null)

      ConnectionCoroutines.getInstance().getScope().launch(ConnectionCoroutines.getDispatcher()) {
        // Each creator gets its own child lifetime so a failure can end just that attempt.
        val creatorLifetime = lifetimeDefinition.createNested()
        val transportInfo = try {
          creator.connect(creatorLifetime)
        }
        catch (e: CancellationException) {
          throw e
        }
        catch (e: Exception) {
          null
        }
        if (transportInfo != null && verifyTransport(connectionName, transportInfo)) {
          // A false result means another transport already won, so this verified one is closed
          // instead of leaked.
          if (!completableFuture.complete(transportInfo)) {
            closeTransport(connectionName, transportInfo)
          }
        }
        else {
          // Unverified or null results end up here; a verified loser does not, so it never adds to
          // the failure count.
          onCreatorFailed(transportsPending, completableFuture, baseConnectionName, connectionIndex, connectionName, creator, creatorLifetime)
        }
      }
    }

    val timeout = ConnectionTimeouts.connectTimeout().getValue()
    log.info("$baseConnectionName${decryptString(1557766950 - 11291, -1557766950 - -16254, stringKey.toInt())}$timeout" +
             "${decryptString(1557766950 - 11290, -1557766950 - -(-23982).toChar().code, stringKey.toInt())}")

    // If every creator fails, await throws the TransportConnectionException from onCreatorFailed;
    // null here means only that the timeout elapsed.
    val connected = withTimeoutOrNull(timeout) { completableFuture.await() }
    // On success the nested lifetime is left alive, so creators still running keep going.
    if (connected == null) {
      lifetimeDefinition.terminate()
      throw IllegalStateException("${decryptString(1557766950 - 11289, -1557766950 - -26556, stringKey.toInt())}$timeout")
    }

    log.info("$baseConnectionName${decryptString(1557766950 - 11288, -1557766950 - -23669, stringKey.toInt())}${connected.getName()}")
    return connected
  }

  companion object {
    /**
     * Seven byte keys, cycled by character position in the init block.
     */
    private val CHUNK_KEYS = intArrayOf(122, 26, 74, 116, 124, 57, 80)

    private val encryptedStrings: Array<String?>

    // Splits the string blobs into length-prefixed chunks and undoes their first encoding layer.
    init {
      // Both passes write into this one array of 27 slots, filling consecutive slots as chunks are
      // read.
      val strings = arrayOfNulls<String>(27)
      var count = 0
      var blob = ""
      var blobLength = blob.length
      // The first chunk's length is a fixed constant; each later chunk's length is the character
      // that precedes it in the blob.
      var chunkLength = '\u0015'.code
      var offset = -1
      var key = 11
      var lastBlob = false
      while (true) {
        offset++
        val chars = blob.substring(offset, offset + chunkLength).toCharArray()
        var pos = 0
        do {
          // Each character is XORed with the pass key combined with CHUNK_KEYS[pos % 7], so
          // positions 0 and 7 share a key byte.
          chars[pos] = (chars[pos].code xor (key xor CHUNK_KEYS[pos % 7])).toChar()
          pos++
        } while (pos < chars.size)
        strings[count++] = String(chars).intern()
        offset += chunkLength
        if (offset < blobLength) {
          chunkLength = blob[offset].code
          continue
        }
        if (lastBlob) break
        blob = ""
        blobLength = blob.length
        chunkLength = '\u0015'.code
        offset = -1
        // The second blob uses key 54 instead of 11, and lastBlob makes the loop stop after it.
        key = 54
        lastBlob = true
      }
      encryptedStrings = strings
    }

    private val decryptedStrings = arrayOfNulls<String>(27)
    /**
     * Lives in the companion object, so indexes keep rising across all registry instances.
     */
    private val createdCount = AtomicInteger(0)

    private val SEED_TABLE = intArrayOf(
      62, 245, 98, 193, 242, 231, 228, 253, 63, 154,
      143, 11, 94, 150, 6, 23, 60, 252, 76, 134,
      163, 205, 219, 209, 221, 79, 78, 250, 140, 75,
      55, 34, 42, 22, 38, 141, 180, 255, 168, 213,
      5, 244, 9, 91, 129, 239, 216, 203, 164, 97,
      87, 186, 222, 119, 93, 122, 178, 171, 135, 188,
      110, 227, 1, 123, 206, 181, 212, 169, 112, 133,
      10, 204, 84, 229, 223, 177, 80, 59, 73, 147,
      166, 7, 240, 14, 0, 102, 4, 183, 230, 24,
      64, 120, 53, 243, 30, 66, 12, 2, 52, 190,
      74, 195, 50, 37, 115, 136, 128, 215, 107, 218,
      176, 46, 251, 26, 29, 233, 189, 172, 139, 202,
      144, 208, 158, 170, 72, 90, 152, 167, 95, 41,
      191, 47, 114, 201, 247, 121, 210, 174, 15, 70,
      192, 13, 89, 21, 232, 132, 197, 31, 148, 159,
      109, 207, 56, 3, 175, 92, 182, 19, 241, 160,
      124, 27, 117, 54, 105, 118, 17, 16, 236, 103,
      217, 104, 165, 254, 225, 248, 153, 238, 234, 200,
      106, 77, 179, 68, 198, 39, 20, 48, 82, 113,
      36, 138, 142, 88, 100, 58, 57, 157, 32, 83,
      51, 85, 61, 145, 45, 99, 237, 173, 155, 65,
      40, 108, 151, 130, 43, 220, 35, 162, 67, 149,
      131, 125, 156, 249, 224, 86, 28, 101, 161, 137,
      81, 235, 199, 116, 146, 185, 196, 44, 71, 69,
      111, 194, 184, 96, 226, 127, 18, 33, 49, 126,
      187, 211, 214, 8, 25, 246
    )

    // Decodes a table entry on first use and caches the result.
    private fun decryptString(index: Int, keyMix: Int, salt: Int): String {
      // The slot is derived from all three arguments, so call sites with different keys can reach
      // the same slot.
      val slot = (index xor salt xor 0x64d) and 0xffff
      if (decryptedStrings[slot] == null) {
        val chars = encryptedStrings[slot]!!.toCharArray()
        // The first character's low byte selects the seed, so the seed depends on the stored text
        // itself.
        val seed = SEED_TABLE[chars[0].code and 0xff]
        val mixed = keyMix xor salt
        // Wraps into 0..255: with a low byte of 10 and seed 62, 10 - 62 = -52, plus 256 gives 204.
        var evenKey = (mixed and 0xff) - seed
        if (evenKey < 0) evenKey += 256
        var oddKey = ((mixed and 0xffff) ushr 8) - seed
        if (oddKey < 0) oddKey += 256
        // Even and odd positions use separate rolling keys taken from the low and high byte of
        // mixed.
        for (pos in chars.indices) {
          if (pos % 2 == 0) {
            chars[pos] = (chars[pos].code xor evenKey).toChar()
            // The key is rotated right three bits within a byte and mixed with the decoded
            // character; for example, 9 rotates to 33 before the XOR.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[pos].code) and 0xff
          }
          else {
            chars[pos] = (chars[pos].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[pos].code) and 0xff
          }
        }
        // Cached so later calls for the same slot skip decoding.
        decryptedStrings[slot] = String(chars).intern()
      }
      return decryptedStrings[slot]!!
    }
  }

  /**
   * Registered on the transport lifetime, so it only runs when that lifetime terminates, and logs
   * at debug level.
   */
  private fun logCreatorClosed(creatorName: String) {
    val stringKey = 62456932027614L
    if (TransportLog.logger.isDebugEnabled) TransportLog.logger.debug("$creatorName${decryptString(-482337600 + -(-11717).toChar().code, -482337600 + -(-6765).toChar().code, stringKey.toInt())}", null)
  }

  private fun onCreatorFailed(failedCount: AtomicInteger, future: CompletableFuture<ClientState>, baseConnectionName: String,
                              connectionIndex: Int, connectionName: String, creator: TransportEndpoint,
                              definition: LifetimeDefinition) {
    val stringKey = 4682632472208L
    if (TransportLog.logger.isDebugEnabled) {
      TransportLog.logger.debug("$connectionName${decryptString(1118158170 - (-25456).toChar().code, -1118158170 - -(-30946).toChar().code, stringKey.toInt())}${creator.getName()}", null)
    }
    // incrementAndGet gives each failure a distinct count, so only the call that reaches the list
    // size completes the future.
    val failed = failedCount.incrementAndGet()
    // Ends only this creator's child lifetime, leaving the other attempts running.
    definition.terminate(true)
    // Once every creator has failed, the whole connection attempt fails.
    if (failed == creators.size) {
      future.completeExceptionally(TransportConnectionException(
        "$baseConnectionName${decryptString(1118158170 - (-25451).toChar().code, -1118158170 - -(-22559).toChar().code, stringKey.toInt())}" +
        "${creators.size}${decryptString(1118158170 - (-25450).toChar().code, 1118158170 - (-24270).toChar().code, stringKey.toInt())}" +
        "$connectionIndex${decryptString(1118158170 - (-25453).toChar().code, -1118158170 - -29635, stringKey.toInt())}"))
    }
  }

  private fun closeTransport(creatorName: String, transportInfo: ClientState) {
    val stringKey = 61215536777973L
    TransportLog.logger.info("${creatorName}${decryptString(-632150610 - -(-6406).toChar().code, 632150610 - (-7707).toChar().code, stringKey.toInt())}${transportInfo.getName()}")
    // Sends a close control message tagged with the session id over the transport's own channel.
    transportInfo.getChannel().send(ControlMessages.close(transportInfo.getSessionId()))
  }

  /**
   * Returns true only when a VerificationReply arrives within the verify timeout and reports
   * itself verified.
   */
  private suspend fun verifyTransport(creatorName: String, transportInfo: ClientState): Boolean {
    val stringKey = 112889582578704L
    val timeout = ConnectionTimeouts.verifyTimeout().getValue()

    TransportLog.logger.info("${creatorName}${decryptString(662165640 + 4548, -662165640 - -11642, stringKey.toInt())}${transportInfo.getName()}" +
                             "${decryptString(662165640 + 4551, -662165640 - 9731, stringKey.toInt())}$timeout")

    // Null here means the request did not finish in time.
    val reply = withTimeoutOrNull(timeout) { transportInfo.requestVerification() }
    if (reply == null) {
      if (TransportLog.logger.isDebugEnabled) {
        TransportLog.logger.debug("${creatorName}${decryptString(662165640 + 4550, -662165640 - -16814, stringKey.toInt())}$timeout", null)
      }
      return false
    }

    // Any other reply type is logged as a warning and counts as unverified.
    return if (reply is VerificationReply) {
      reply.isVerified()
    } else {
      TransportLog.logger.warn("${creatorName}${decryptString(662165640 + 4545, 662165640 + 6430, stringKey.toInt())}$reply")
      false
    }
  }
}
