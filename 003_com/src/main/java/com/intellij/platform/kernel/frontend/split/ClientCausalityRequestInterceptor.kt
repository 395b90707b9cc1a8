/*
 * Adds causality metadata to outgoing RPC calls and, for results that carry a clock, suspends
 * until that clock is reached. Each request passes through withClock and then withPatchEngine.
 * Each step adds one JSON entry to the request's meta map, but only when its state exists: the
 * client clock from the bound database, or the last queued frontend async request. On results, a
 * clock found in meta is decoded and awaited, and a timeout is rethrown as RpcCausalityTimeout.
 * Meta keys and log texts come from a string table that is filled in init and resolved lazily by
 * decryptString.
 */
package com.intellij.platform.kernel.frontend.split

import com.intellij.openapi.application.ApplicationManager
import com.jetbrains.rd.platform.codeWithMe.patchEngine.PatchEngineSynchronizationData
import com.jetbrains.rdclient.client.getFrontendSessionOrNull
import com.jetbrains.rdclient.requests.FrontendAsyncRequestExecutor
import com.jetbrains.rhizomedb.DbContext
import fleet.kernel.TimedOutWaitingForClockException
import fleet.kernel.Transactor
import fleet.kernel.await
import fleet.kernel.db
import fleet.kernel.rebase.clientClock
import fleet.rpc.client.RpcCausalityTimeout
import fleet.rpc.client.RpcInterceptor
import fleet.rpc.core.RpcMessage.CallRequest
import fleet.rpc.core.RpcMessage.CallResult
import fleet.util.CompressedVectorClock
import fleet.util.WithoutCausalityContextElement
import fleet.util.logging.KLoggers
import kotlin.coroutines.coroutineContext
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json

internal object ClientCausalityRequestInterceptor : RpcInterceptor {
  // Per-position masks used when unpacking the packed string table
  private val PACK_MASKS = intArrayOf(106, 51, 122, 13, 114, 3, 53)

  // Substitution table picking the initial key from the first character of an encrypted string
  private val STRING_SHIFTS = intArrayOf(
    148, 26, 253, 179, 200, 237, 69, 239, 18, 127,
    203, 70, 255, 219, 146, 99, 49, 17, 182, 187,
    114, 46, 15, 249, 136, 240, 43, 101, 52, 149,
    131, 95, 72, 170, 66, 232, 102, 58, 181, 207,
    90, 75, 137, 68, 9, 140, 84, 74, 235, 217,
    132, 59, 83, 1, 145, 0, 129, 197, 28, 178,
    44, 64, 236, 110, 245, 247, 147, 228, 152, 6,
    82, 185, 71, 4, 150, 123, 85, 210, 5, 11,
    189, 77, 107, 246, 209, 224, 115, 106, 174, 122,
    118, 25, 7, 220, 141, 214, 196, 158, 130, 103,
    199, 19, 155, 24, 120, 2, 226, 164, 218, 73,
    190, 21, 211, 111, 183, 238, 112, 195, 88, 57,
    186, 63, 159, 54, 12, 206, 113, 138, 142, 171,
    109, 8, 241, 250, 40, 175, 53, 62, 125, 32,
    230, 222, 153, 151, 208, 139, 93, 223, 80, 198,
    56, 180, 191, 35, 212, 192, 98, 3, 22, 172,
    96, 154, 244, 27, 194, 231, 167, 169, 67, 234,
    144, 37, 156, 225, 100, 23, 48, 76, 97, 86,
    128, 38, 248, 34, 157, 10, 215, 55, 78, 36,
    105, 221, 143, 233, 41, 213, 188, 117, 13, 42,
    135, 193, 39, 51, 108, 229, 252, 227, 91, 163,
    134, 81, 166, 116, 202, 20, 173, 216, 47, 94,
    243, 242, 161, 60, 92, 30, 168, 184, 61, 89,
    251, 79, 29, 126, 177, 31, 160, 121, 65, 45,
    87, 133, 254, 204, 16, 50, 165, 162, 119, 104,
    201, 205, 124, 14, 33, 176,
  )

  // Encrypted strings, unpacked once and decrypted on first use by decryptString
  private val encryptedStrings: Array<String?> = arrayOfNulls(10)
  /**
   * Cache aligned by index with encryptedStrings; a null slot means that entry has not been
   * resolved yet.
   */
  private val decryptedStrings: Array<String?> = arrayOfNulls(10)

  /**
   * Object members initialize in source order, so this block must stay below both arrays it writes
   * and reads.
   */
  init {
    // The first chunk returns the next free slot, and the second chunk continues from there, so
    // both chunks fill one contiguous table.
    val count = unpackStrings("", '/'.code, 99, 0)
    unpackStrings("", '\u001d'.code, 34, count)
  }

  private val log = KLoggers.logger(ClientCausalityRequestInterceptor::class)

  override suspend fun interceptCallRequest(request: CallRequest): CallRequest {
    return request.withClock()
      .withPatchEngine()
  }

  private suspend fun CallRequest.withClock(): CallRequest {
    val currentContext = coroutineContext
    // A coroutine carrying WithoutCausalityContextElement opts out, and its request is sent
    // unchanged.
    val hasContext = currentContext[WithoutCausalityContextElement] != null
    if (hasContext) {
      return this
    }
    // db() needs a bound DbContext, so without one no clock can be read.
    if (!DbContext.isBound()) {
      return this
    }
    val collected = db().clientClock
    return if (collected == null) {
      this
    }
    else {
      // meta is rebuilt as a new map and copy makes a new request, so the incoming request object
      // itself is never modified.
      var context = meta
      context += (decryptString(1765512900 - 31049, -1765512900 - -31894, 128133524846109L.toInt()) to
        Json.encodeToJsonElement(clockSerializer, collected.compressed()))
      copy(meta = context)
    }
  }

  private val clockSerializer = CompressedVectorClock.serializer().nullable

  private fun CallRequest.withPatchEngine(): CallRequest {
    val session = ApplicationManager.getApplication().getFrontendSessionOrNull()
    if (session == null || session.isDisposed) {
      return this
    }
    val lastQueuedRequest = FrontendAsyncRequestExecutor.getInstance(session).lastQueuedRequest
    // -1 marks that no async request has been queued yet, so there is nothing to synchronize
    // against.
    if (lastQueuedRequest == -1L) {
      return this
    }
    val data = PatchEngineSynchronizationData(lastQueuedRequest)

    var context = meta
    context += (decryptString(2071299210 + 626, -2071299210 - 11786, 18406006189471L.toInt()) to
      Json.encodeToJsonElement(patchEngineSerializer, data))
    return copy(meta = context)
  }

  private val patchEngineSerializer = PatchEngineSynchronizationData.serializer().nullable

  override suspend fun interceptCallResult(displayName: String, result: CallResult) {
    val stringKey = 30767353176962L.toInt()
    // Results whose meta has no clock entry, or whose entry decodes to null through the nullable
    // serializer, return at once without waiting.
    val encodedClock = result.meta[decryptString(-1792513320 - 8696, -1792513320 - 18525, stringKey)] ?: return
    val decode = Json.decodeFromJsonElement(clockSerializer, encodedClock) ?: return
    if (log.isTraceEnabled) {
      val transactor = coroutineContext[Transactor]
      log.trace(decryptString(-1792513320 - 8693, 1792513320 + 24969, stringKey) + transactor +
                decryptString(-1792513320 - 8694, -1792513320 - 23684, stringKey) + decode)
    }
    try {
      // Suspends until the local database has caught up to the clock the server reported.
      await(clock = decode)
    }
    catch (e: TimedOutWaitingForClockException) {
      if (log.isWarnEnabled) {
        log.warn(e, displayName + decryptString(-1792513320 - 8683, 1792513320 + 26181, stringKey))
      }
      // The timeout is rethrown as RpcCausalityTimeout, with the original exception kept as its
      // cause.
      throw RpcCausalityTimeout(decryptString(-1792513320 - 8684, 1792513320 + 2466, stringKey), e)
    }
  }

  // Splits a packed chunk into length-prefixed segments and unmasks each one into the table
  private fun unpackStrings(packed: String, firstLength: Int, key: Int, start: Int): Int {
    // count is the next free table slot, and it is returned after the last segment is stored.
    var count = start
    var length = firstLength
    // The first segment has its length given by firstLength. After each segment, offset lands on a
    // one-char length prefix, and the offset++ at the top of the loop skips past it.
    var offset = -1
    while (true) {
      offset++
      val chars = packed.substring(offset, offset + length).toCharArray()
      var index = 0
      do {
        // The mask cycles every 7 chars. The do-while runs its body once before checking, so each
        // segment is taken to be non-empty.
        chars[index] = (chars[index].code xor (key xor PACK_MASKS[index % 7])).toChar()
        index++
      }
      while (index < chars.size)
      encryptedStrings[count++] = String(chars).intern()
      offset += length
      if (offset >= packed.length) {
        return count
      }
      length = packed[offset].code
    }
  }

  private fun decryptString(id: Int, seed: Int, key: Int): String {
    // Only the low 16 bits are kept, and id and key must combine to an index inside the 10-slot
    // tables.
    val index = (id xor key xor 0x6b67) and 0xffff
    if (decryptedStrings[index] == null) {
      val chars = encryptedStrings[index]!!.toCharArray()
      val shift = STRING_SHIFTS[chars[0].code and 0xff]
      val mixed = seed xor key
      // The value wraps into 0..255. For example, a low byte of 10 with a shift of 20 gives -10,
      // which becomes 246.
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) {
        evenKey += 256
      }
      // The odd-position key comes from the second byte of seed xor key.
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) {
        oddKey += 256
      }
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenKey).toChar()
          // The key is rotated right by 3 within 8 bits and then mixed with the char just
          // produced. So each char's key depends on the earlier chars of the same parity; for
          // example, key 0x01 rotates to 0x20.
          evenKey = ((evenKey ushr 3) or (evenKey shl 5) xor chars[i].code) and 0xff
        }
        else {
          chars[i] = (chars[i].code xor oddKey).toChar()
          oddKey = ((oddKey ushr 3) or (oddKey shl 5) xor chars[i].code) and 0xff
        }
      }
      // The result is stored so later calls for the same index skip the whole loop.
      decryptedStrings[index] = String(chars).intern()
    }
    return decryptedStrings[index]!!
  }
}
