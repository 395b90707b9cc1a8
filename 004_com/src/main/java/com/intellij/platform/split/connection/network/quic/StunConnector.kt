/*
 * Finds a datagram socket's public mapped address by sending STUN binding requests to one or more
 * servers and reading their replies. For each server, maintainStunServerConnection starts a daemon
 * thread that resends one encoded request every pingDelay until the lifetime ends.
 * addStunPacketsHandler decodes the server's replies and reports each mapped address to a future.
 * getStunnedAddress runs this for every server under a nested lifetime and returns the first
 * address, or null on timeout or failure, then ends that lifetime so every ping thread stops. Log
 * texts come from an encoded table that decryptString decodes on demand and caches.
 */
package com.intellij.platform.split.connection.network.quic

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.text.Formats
import com.intellij.platform.split.connection.network.IDatagramSocketWrapper
import com.intellij.platform.split.connection.network.turn.attribute.TurnAttributeCollector
import com.intellij.platform.split.connection.network.turn.message.request.TurnRequestCreator
import com.jetbrains.codeWithMe.model.MethodLookup
import com.jetbrains.rd.platform.codeWithMe.util.ThreadUtil
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.isNotAlive
import kotlin.concurrent.thread
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.time.withTimeout
import org.ice4j.StunException
import org.ice4j.attribute.Attribute
import org.ice4j.attribute.AttributeFactory
import org.ice4j.attribute.MappedAddressAttribute
import org.ice4j.message.Message
import org.ice4j.message.MessageFactory
import org.ice4j.stack.StunStack
import java.lang.reflect.InvocationTargetException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CompletableFuture

object StunConnector {
  // Offsets subtracted from both key halves, indexed by the first character of an encrypted string
  private val keyOffsets = intArrayOf(
    128, 13, 172, 147, 203, 73, 228, 244, 22, 95,
    69, 12, 149, 185, 145, 29, 5, 140, 15, 109,
    16, 179, 208, 234, 120, 6, 157, 4, 37, 51,
    52, 39, 253, 177, 217, 24, 126, 77, 84, 30,
    3, 85, 166, 143, 94, 26, 96, 226, 114, 176,
    142, 189, 240, 31, 161, 211, 105, 144, 202, 223,
    227, 205, 98, 242, 49, 154, 101, 220, 113, 64,
    59, 137, 8, 118, 222, 133, 97, 246, 50, 210,
    106, 198, 236, 250, 40, 79, 134, 156, 218, 188,
    171, 195, 21, 193, 80, 229, 196, 138, 90, 158,
    71, 173, 215, 43, 11, 160, 57, 136, 2, 92,
    129, 65, 238, 107, 248, 36, 131, 108, 247, 27,
    197, 70, 89, 123, 167, 212, 190, 130, 235, 183,
    169, 47, 255, 38, 122, 19, 146, 110, 164, 231,
    9, 239, 249, 60, 117, 66, 74, 28, 116, 88,
    181, 56, 7, 180, 17, 162, 221, 214, 207, 159,
    232, 127, 100, 245, 25, 61, 124, 182, 72, 104,
    213, 233, 199, 151, 23, 55, 87, 132, 165, 103,
    111, 93, 48, 121, 251, 62, 219, 170, 20, 34,
    1, 225, 237, 230, 254, 206, 175, 204, 186, 241,
    200, 41, 0, 32, 115, 252, 67, 112, 174, 83,
    119, 45, 150, 54, 224, 82, 163, 68, 178, 46,
    152, 187, 194, 139, 35, 209, 216, 148, 78, 14,
    44, 53, 243, 184, 201, 153, 102, 125, 75, 18,
    191, 192, 81, 76, 91, 63, 155, 86, 42, 135,
    58, 99, 10, 168, 141, 33,
  )
  /**
   * Both tables have 38 slots and share one index space: unpackStrings fills the encoded one when
   * the object is initialised, and decryptString fills the decoded cache lazily.
   */
  private val encryptedStrings: Array<String?> = unpackStrings()
  private val decryptedStrings = arrayOfNulls<String>(38)
  private val logger = Logger.getInstance(javaClass)
  /**
   * One StunStack is shared by every connection; here it is used only to encode the binding
   * request.
   */
  private val stunStack = StunStack()

  fun maintainStunServerConnection(
    lifetime: Lifetime,
    socket: IDatagramSocketWrapper,
    stunTurnUrl: StunTurnUrl,
    pingDelay: Duration = Duration.ofSeconds(1),
  ): CompletableFuture<InetSocketAddress> {
    // Only the low 32 bits of this literal reach decryptString, through toInt().
    val key = 115573848523641L
    val stunFuture = CompletableFuture<InetSocketAddress>()

    // The thread name also serves as a prefix for this thread's log messages.
    val name = decryptString(573562320 - 8091, 573562320 - 10444, key.toInt()) + socket.localAddress

    // The thread starts immediately, and as a daemon it does not keep the JVM alive.
    val thread = thread(isDaemon = true, name = name) {
      val threadKey = 112002532635660L
      try {
        logger.info(decryptString(-1624481580 - (-10357 and 0xFFFF), -1624481580 - (-19622 and 0xFFFF), threadKey.toInt()) + stunTurnUrl)
        val stunTransport = InetSocketAddress(InetAddress.getByName(stunTurnUrl.host), stunTurnUrl.portNotNull)
        // Host resolution just above can block, so the lifetime is checked again before a packet
        // handler is registered.
        if (lifetime.isNotAlive) {
          logger.debug(name + decryptString(-1624481580 - (-10358 and 0xFFFF), 1624481580 + (-17487 and 0xFFFF), threadKey.toInt()))
          return@thread
        }
        // Every reply calls this handler, but CompletableFuture.complete keeps only the first
        // address, so later replies leave the future unchanged.
        addStunPacketsHandler(lifetime, socket, stunTurnUrl) { stunnedAddress -> stunFuture.complete(stunnedAddress) }

        // The request, including a CHANGE-REQUEST attribute, is built and encoded once, and the
        // loop resends the same bytes.
        val pingBytes = TurnRequestCreator.create(decryptString(-1624481580 - (-10359 and 0xFFFF), -1624481580 - (-29751 and 0xFFFF), threadKey.toInt())) {
          val bindingRequestMsg = MessageFactory.createBindingRequest()
          bindingRequestMsg.putAttribute(AttributeFactory.createChangeRequestAttribute())
          bindingRequestMsg
        }.encode(stunStack)

        // Thread.interrupted clears the interrupt flag, so an interrupt ends this loop once rather
        // than carrying over.
        while (lifetime.isAlive && !Thread.interrupted()) {
          if (logger.isTraceEnabled) {
            logger.trace(decryptString(-1624481580 - (-10368 and 0xFFFF), -1624481580 - 25275, threadKey.toInt()) + stunTurnUrl.protocol.name +
                         decryptString(-1624481580 - (-10369 and 0xFFFF), -1624481580 - (-19378 and 0xFFFF), threadKey.toInt()) + socket.localAddress +
                         decryptString(-1624481580 - (-10370 and 0xFFFF), -1624481580 - 29637, threadKey.toInt()) + stunTransport)
          }

          // A send failure is logged at debug level and the loop goes on, so the next round
          // retries after the usual sleep.
          try {
            socket.send(pingBytes, stunTransport)
          }
          catch (t : Throwable) {
            logger.debug(decryptString(-1624481580 - (-10371 and 0xFFFF), -1624481580 - (-16489 and 0xFFFF), threadKey.toInt()) + stunTurnUrl.protocol.name +
                         decryptString(-1624481580 - (-10364 and 0xFFFF), 1624481580 + (-23452 and 0xFFFF), threadKey.toInt()) + socket.localAddress +
                         decryptString(-1624481580 - (-10365 and 0xFFFF), 1624481580 + (-11581 and 0xFFFF), threadKey.toInt()) + stunTransport +
                         decryptString(-1624481580 - (-10366 and 0xFFFF), 1624481580 + 29377, threadKey.toInt()) + t.message, t)
          }

          // An interrupt during sleep throws InterruptedException, which the catch below turns
          // into a quiet trace-level exit.
          Thread.sleep(pingDelay.toMillis())
        }
      }
      catch (e: InterruptedException) {
        if (logger.isTraceEnabled) {
          logger.trace(name + decryptString(-1624481580 - (-10367 and 0xFFFF), 1624481580 + (-28234 and 0xFFFF), threadKey.toInt()))
        }
      }
      catch (t: Throwable) {
        // Any other failure, such as an unresolvable host, ends this server's thread after an
        // error log.
        logger.error(name + decryptString(-1624481580 - (-10376 and 0xFFFF), 1624481580 + (-30778 and 0xFFFF), threadKey.toInt()) + t.message, t)
      }
    }

    // When the lifetime ends, the thread is joined through ThreadUtil.gracefullyJoinThread.
    lifetime.onTermination {
      ThreadUtil.gracefullyJoinThread(thread)
    }

    // This method itself never completes the future exceptionally; it only ever completes it with
    // an address.
    return stunFuture
  }

  suspend fun getStunnedAddress(
    lifetime: Lifetime,
    servers: List<StunTurnUrl>, socket: IDatagramSocketWrapper,
    timeout: Duration = Duration.ofSeconds(4),
  ): InetSocketAddress? {
    val key = 52496769304384L
    val stunFuture = CompletableFuture<InetSocketAddress?>()

    val lookupArguments = MethodLookup.arguments()
    // The looked-up method is invoked statically with no receiver. Its Long result is subtracted
    // from a second such value to give the elapsed figure logged for each server.
    val lookupMethod = MethodLookup.find(5082884482299052945L, key)
    val allStunStartedAt = try {
      lookupMethod.invoke(null, *lookupArguments) as Long
    }
    catch (e: InvocationTargetException) {
      // The target exception is unwrapped so that callers see the callee's own exception instead
      // of the reflection wrapper.
      throw e.targetException
    }
    // The nested lifetime lets the finally block stop these servers' threads and handlers without
    // ending the caller's lifetime.
    val lifetimeDef = lifetime.createNested()
    try {
      // All servers share the one socket, and each gets its own thread and packet handler.
      val stunFutures = servers.map { serverUrl ->
        if (logger.isDebugEnabled) {
          logger.debug(decryptString(-615897930 - (-5464 and 0xFFFF), -616029000 + (-6829 and 0xFFFF), key.toInt()) + serverUrl, null as Throwable?)
        }
        val future = maintainStunServerConnection(lifetimeDef.lifetime, socket, serverUrl)

        // Servers race to fill stunFuture; once one address has been delivered, the later
        // completions still log but change nothing.
        future.whenComplete { stunnedAddress, throwable ->
          val completionKey = 123308158269413L
          if (logger.isTraceEnabled) {
            logger.trace(decryptString(-352840440 + (-19028 and 0xFFFF), 352840440 - (-31386 and 0xFFFF), completionKey.toInt()) + stunnedAddress)
          }

          // A failed server only logs here, and it leaves stunFuture to the other servers, the
          // allOf branch or the timeout.
          if (throwable != null) {
            logger.error(decryptString(-352840440 + (-19025 and 0xFFFF), -352840440 + (-24515 and 0xFFFF), completionKey.toInt()) + serverUrl + "", throwable)
            return@whenComplete
          }

          val finishArguments = MethodLookup.arguments()
          val finishMethod = MethodLookup.find(-5318936863296834764L, completionKey)
          val stunFinishedAt = try {
            finishMethod.invoke(null, *finishArguments) as Long
          }
          catch (e: InvocationTargetException) {
            throw e.targetException
          }
          logger.info(decryptString(-352840440 + (-19026 and 0xFFFF), -352840440 + (-8071 and 0xFFFF), completionKey.toInt()) + stunnedAddress +
                      decryptString(-352840440 + (-19031 and 0xFFFF), -352840440 + (-15082 and 0xFFFF), completionKey.toInt()) + serverUrl +
                      decryptString(-352840440 + (-19032 and 0xFFFF), -352840440 + (-17735 and 0xFFFF), completionKey.toInt()) + (stunFinishedAt - allStunStartedAt) +
                      decryptString(-352840440 + (-19029 and 0xFFFF), 352840440 - (-22727 and 0xFFFF), completionKey.toInt()))
          // The first successful server decides the result.
          stunFuture.complete(stunnedAddress)
        }
      }

      // Completes with null once every server is done and at least one of them failed
      CompletableFuture.allOf(*stunFutures.toTypedArray()).whenComplete { _, t ->
        if (t != null) {
          stunFuture.complete(null)
        }
      }

      return try{
        // With the default 4 s timeout and 1 s ping delay, each server gets about four request
        // rounds (at 0, 1, 2 and 3 s) before withTimeout throws TimeoutCancellationException.
        withTimeout(timeout, StunnedAddressAwaiter(stunFuture))
      } catch(e : TimeoutCancellationException) {
        logger.info(decryptString(-615897930 - (-5465 and 0xFFFF), 615897930 + (-20213 and 0xFFFF), key.toInt()) + Formats.formatDuration(timeout))
        null
      }.also {
        // The result is null after a timeout and also when the allOf branch completed the future
        // with null.
        if (it == null) {
          logger.info(decryptString(-615897930 - (-5450 and 0xFFFF), -615897930 - (-1435 and 0xFFFF), key.toInt()) + servers)
        }
      }
    }
    finally {
      // This runs on return, timeout or exception alike, so no ping thread outlives the call.
      lifetimeDef.terminate()
    }
  }

  private fun addStunPacketsHandler(
    lifetime: Lifetime,
    socketWrapper: IDatagramSocketWrapper,
    stunTurnUrl: StunTurnUrl,
    handler: ((InetSocketAddress) -> Unit),
  ) {
    // This captured flag is shared across callbacks: the first mapped address is logged at info
    // level and later ones only at trace level.
    var loggedMappedAddress = false
    socketWrapper.adviseOnSpecificAddressPackets(
      lifetime,
      InetSocketAddress(InetAddress.getByName(stunTurnUrl.host), stunTurnUrl.portNotNull),
    ) { packetBytes->
      val packetKey = 31478156993086L
      // A packet that cannot be decoded is logged as a warning and dropped, and the handler is not
      // called for it.
      val msg = try {
        Message.decode(packetBytes, 0, packetBytes.size)
      }
      catch (e: StunException) {
        logger.warn(decryptString(341699490 - 3148, -341699490 + 10920, packetKey.toInt()), e)
        return@adviseOnSpecificAddressPackets
      }

      // A plain MAPPED-ADDRESS attribute is preferred; if there is none, TurnAttributeCollector is
      // asked to extract the address from the message.
      val mappedAddress = ((msg.getAttribute(Attribute.MAPPED_ADDRESS) as? MappedAddressAttribute)?.address
                           ?: TurnAttributeCollector.getMappedAddress(msg))

      val mappedSocketAddress = InetSocketAddress(mappedAddress.address, mappedAddress.port)

      if (!loggedMappedAddress) {
        logger.info(decryptString(341699490 - 3149, 341699490 - 10935, packetKey.toInt()) + stunTurnUrl.protocol.name +
                    decryptString(341699490 - 3152, 341699490 - 25412, packetKey.toInt()) + mappedSocketAddress)
        loggedMappedAddress = true
      }
      else if (logger.isTraceEnabled) {
        logger.trace(decryptString(341699490 - 3147, -341699490 + 364, packetKey.toInt()) + stunTurnUrl.protocol.name +
                     decryptString(341699490 - 3150, -341699490 + 6736, packetKey.toInt()) + mappedSocketAddress)
      }

      // The handler runs for every decoded reply, not only the first.
      handler(mappedSocketAddress)
    }
  }

  // Unpacks the string table: each source holds length-prefixed chunks, every chunk masked with the source key
  private fun unpackStrings(): Array<String?> {
    // The table has 38 slots, matching the decoded-string cache.
    val table = arrayOfNulls<String>(38)
    var count = 0
    // Each triple gives the packed text, the length of its first chunk and the key that unmasks
    // it.
    for ((packed, firstLength, sourceKey) in listOf(Triple("", 8, 69), Triple("", 9, 123))) {
      var chunkLength = firstLength
      var index = -1
      while (true) {
        index++
        val chars = packed.substring(index, index + chunkLength).toCharArray()
        for (position in chars.indices) {
          // The mask repeats every 7 positions within a chunk and is xored with the source key
          // before it is applied.
          val mask = when (position % 7) {
            0 -> 125
            1 -> 113
            2 -> 126
            3 -> 106
            4 -> 30
            5 -> 109
            else -> 36
          }
          chars[position] = (chars[position].code xor (sourceKey xor mask)).toChar()
        }
        table[count++] = String(chars).intern()
        index += chunkLength
        // Reaching the end of the packed text ends this source, and the next one continues filling
        // the same table through count.
        if (index >= packed.length) {
          break
        }
        chunkLength = packed[index].code
      }
    }
    return table
  }

  private fun decryptString(id: Int, seed: Int, key: Int): String {
    // The index is taken from id, key and a fixed constant, cut to 16 bits; it has to land within
    // the table's 38 slots.
    val index = (id xor key xor 0x7d48) and 0xffff
    decryptedStrings[index]?.let { return it }
    val chars = encryptedStrings[index]!!.toCharArray()
    // The low 8 bits of the first encoded char select an offset from keyOffsets.
    val offset = keyOffsets[chars[0].code and 0xff]
    val mixed = seed xor key
    // Two one-byte keys come from the low two bytes of seed xor key, each minus the offset and
    // wrapped into 0..255. For example, a low byte of 10 with an offset of 13 gives -3, which
    // becomes 253.
    var evenKey = (mixed and 0xff) - offset
    if (evenKey < 0) {
      evenKey += 256
    }
    var oddKey = ((mixed and 0xffff) ushr 8) - offset
    if (oddKey < 0) {
      oddKey += 256
    }
    for (position in chars.indices) {
      // Even positions use one key and odd positions the other. After each char, its key is
      // rotated right by 3 bits within a byte and xored with the decoded char, so decoding has to
      // run left to right.
      if (position % 2 == 0) {
        chars[position] = (chars[position].code xor evenKey).toChar()
        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
      }
      else {
        chars[position] = (chars[position].code xor oddKey).toChar()
        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
      }
    }
    // The decoded string is interned and cached, so later calls for the same index skip decoding
    // and get the same instance.
    val decrypted = String(chars).intern()
    decryptedStrings[index] = decrypted
    return decrypted
  }
}
