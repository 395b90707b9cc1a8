/*
 * Coordinates the connection attempts of one session. Each offered wire is queued, and one
 * confirmation is requested, for the first wire only. A single shared result then decides which
 * wire wins and how every request is answered. requestConnection feeds wires in and returns a
 * per-request future: the manager completes stateFuture, handleState turns that into resultFuture,
 * and resolveResult maps the shared outcome for each wire. Once a result exists, the chosen wire's
 * status is watched; when it leaves the active or pending status, the lifetime ends and the
 * manager is told on the application thread.
 */
package com.jetbrains.rdserver.connection

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.intellij.platform.split.connection.wire.ActiveWireStatus
import com.intellij.platform.split.connection.wire.ConnectionResult
import com.intellij.platform.split.connection.wire.ConnectionWire
import com.intellij.platform.split.connection.wire.PendingWireStatus
import com.intellij.platform.split.connection.wire.WireStatus
import com.intellij.util.getApplication
import com.jetbrains.rd.platform.util.delayFuture
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.lifecycle.ConnectionManager
import com.jetbrains.rdserver.lifecycle.SessionConfig
import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Tracks the connection requests of a single session: collects the offered wires, asks for confirmation once
 * and resolves every request from the resulting state.
 */
class ConnectionHandler(val protocol: ConnectionManager, val config: SessionConfig, private val requiresConfirmation: Boolean) {

  /**
   * Holds the string table that builds the debug messages; the table is filled once when the class
   * loads and decoded lazily per entry.
   */
  companion object {
    // XOR masks for the characters of an encoded chunk, chosen by position modulo 7
    private val CHUNK_MASKS = intArrayOf(113, 62, 60, 78, 3, 73, 95)

    // Key offsets chosen by the first character of an encoded entry
    private val ENTRY_OFFSETS = intArrayOf(
      69, 40, 25, 205, 135, 108, 217, 77, 31, 9,
      230, 111, 85, 204, 114, 122, 247, 171, 109, 47,
      87, 142, 139, 94, 219, 198, 18, 103, 125, 208,
      165, 36, 197, 248, 185, 206, 138, 243, 129, 68,
      74, 59, 123, 213, 27, 158, 134, 63, 33, 145,
      234, 73, 28, 107, 186, 90, 180, 102, 226, 244,
      210, 2, 35, 32, 65, 97, 53, 95, 254, 154,
      215, 50, 184, 164, 199, 146, 37, 169, 166, 78,
      39, 194, 168, 150, 141, 119, 8, 34, 4, 250,
      178, 75, 131, 52, 211, 193, 38, 182, 99, 195,
      1, 144, 45, 170, 137, 116, 84, 10, 93, 143,
      239, 149, 252, 88, 120, 183, 124, 238, 110, 16,
      7, 216, 191, 209, 147, 26, 62, 223, 23, 112,
      100, 151, 203, 189, 71, 51, 118, 214, 6, 242,
      163, 200, 156, 98, 56, 176, 152, 57, 221, 174,
      130, 44, 3, 104, 66, 81, 43, 91, 54, 233,
      140, 60, 157, 177, 202, 80, 117, 222, 179, 237,
      127, 255, 132, 235, 167, 64, 173, 12, 172, 86,
      101, 207, 220, 83, 249, 29, 20, 253, 105, 175,
      92, 58, 24, 240, 21, 70, 196, 55, 113, 49,
      251, 188, 61, 161, 15, 187, 224, 22, 190, 241,
      212, 245, 48, 76, 72, 89, 159, 231, 67, 181,
      225, 136, 133, 46, 79, 246, 218, 232, 121, 30,
      236, 201, 13, 160, 228, 106, 19, 82, 227, 192,
      17, 128, 41, 0, 14, 155, 148, 115, 229, 96,
      11, 126, 42, 5, 162, 153
    )

    /**
     * Raw table entries in the order the init loop produced them, indexed by decodeString.
     */
    private val encodedStrings: Array<String?>
    /**
     * Lazily filled cache with the same length as encodedStrings; a null slot means the entry is
     * not decoded yet.
     */
    private val decodedStrings: Array<String?>

    /**
     * Walks the data chunk by chunk: each chunk is unmasked and stored, and the character after it
     * gives the next chunk's length.
     */
    init {
      val strings = arrayOfNulls<String>(22)
      var count = 0
      // Two blocks of length-prefixed chunks; the first chunk of each block has an implicit length
      var data = ""
      // Length of the block's first chunk, which carries no prefix; later lengths come from the
      // data itself.
      var chunkLength = 17
      var key = 19
      var position = 0
      var lastBlock = false
      while (true) {
        // Each chunk starts at position and spans chunkLength characters.
        val chars = data.substring(position, position + chunkLength).toCharArray()
        for (index in chars.indices) {
          // Each character is XORed with the block key combined with the mask for its index modulo
          // 7; e.g. index 9 uses CHUNK_MASKS[2].
          chars[index] = (chars[index].code xor (key xor CHUNK_MASKS[index % 7])).toChar()
        }
        strings[count++] = String(chars).intern()
        position += chunkLength
        // More data remains, so the next character is read as a length and skipped.
        if (position < data.length) {
          chunkLength = data[position].code
          position++
        } else if (!lastBlock) {
          // The first block is exhausted; switching data, first-chunk length and key starts the
          // second block, and the lastBlock flag stops the loop after it.
          data = ""
          chunkLength = 36
          key = 111
          position = 0
          lastBlock = true
        } else {
          break
        }
      }
      encodedStrings = strings
      decodedStrings = arrayOfNulls(22)
    }

    private val log = Logger.getInstance(ConnectionHandler::class.java)

    // Decodes an entry of the string table on first use and caches it
    private fun decodeString(first: Int, second: Int, seed: Int): String {
      // The two values XOR into a 16-bit table index; the same first/seed pair always lands on the
      // same entry, so repeated log calls hit the cache.
      val index = (first xor seed xor 0xffff9fea.toInt()) and 0xffff
      if (decodedStrings[index] == null) {
        val chars = encodedStrings[index]!!.toCharArray()
        // The entry's first stored character selects the key offset, using only its low byte.
        val offset = ENTRY_OFFSETS[chars[0].code and 0xff]
        val mixed = second xor seed
        // The low byte of the mixed value gives the key for even positions and the high byte the
        // key for odd positions; both are reduced by the offset and wrapped into 0..255, e.g. 10 -
        // 69 = -59 becomes 197.
        var evenKey = (mixed and 0xff) - offset
        if (evenKey < 0) evenKey += 256
        var oddKey = ((mixed and 0xffff) ushr 8) - offset
        if (oddKey < 0) oddKey += 256
        // Even and odd positions use independent rolling keys, so each character's result depends
        // on every earlier one of the same parity.
        for (position in chars.indices) {
          if (position % 2 == 0) {
            chars[position] = (chars[position].code xor evenKey).toChar()
            // After each character the key is rotated right by 3 within 8 bits and XORed with the
            // decoded character; e.g. key 16 with decoded 65 gives (2 or 512) xor 65 and 255 = 67.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
          } else {
            chars[position] = (chars[position].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
          }
        }
        decodedStrings[index] = String(chars).intern()
      }
      return decodedStrings[index]!!
    }
  }

  val sessionName = config.sessionName
  val sessionToken = config.sessionToken

  /**
   * Scopes the status subscription; terminating it triggers onTerminated exactly through the
   * callback registered in init.
   */
  private val lifetime = LifetimeDefinition()
  /**
   * Completed by the connection manager with the user's or policy's decision for this session.
   */
  private val stateFuture = CompletableFuture<ConfirmationState>()
  /**
   * The one shared outcome: the chosen wire (null when refused outright) plus the state; every
   * request future is derived from it.
   */
  private val resultFuture = CompletableFuture<Pair<ConnectionWire?, ConfirmationState>>()
  private val pendingWires = ArrayList<ConnectionWire>()
  /**
   * Ensures only the first request ever reaches askForConfirmationIfNeeded.
   */
  private val confirmationStarted = AtomicBoolean()

  // If any wire is accepted, only that's the one we'll use
  private var currentWire: ConnectionWire? = null

  /**
   * Wires the pipeline once: the decided state picks a result, termination notifies the manager,
   * and a completed result starts status watching.
   */
  init {
    stateFuture.thenAccept { state -> handleState(state) }
    lifetime.onTermination { onTerminated() }
    resultFuture.handle { resultWirePair, throwable -> subscribeFlow(resultWirePair, throwable) }
  }

  /**
   * Ends the lifetime, which runs onTerminated and so notifies the manager.
   */
  fun close() {
    lifetime.terminate()
  }

  private fun completeState(state: ConfirmationState) {
    // The result is set once; a later call, such as the delayed one from handleState after an
    // accepted wire already completed it, does nothing.
    if (resultFuture.isDone) return

    // Prefer the accepted wire, otherwise the first one that was received
    val wire = currentWire ?: pendingWires.first()

    log.debug {
      decodeString(-480109410 - 23893, 480109410 + 12868, 44650960134305L.toInt()) + wire.id +
      decodeString(-480109410 - 23894, 480109410 + (-32415).toChar().code, 44650960134305L.toInt()) + sessionName
    }
    resultFuture.complete(Pair(wire, state))
  }

  private fun askForConfirmation(requestConfig: SessionConfig, wire: ConnectionWire) {
    // Multiple wires can be sent to the guest, but we need only one confirmation, so ignore wires after the first one
    if (!confirmationStarted.compareAndSet(false, true)) return

    // stateFuture is handed over so the manager can complete it, which drives handleState.
    protocol.askForConfirmationIfNeeded(sessionName, requestConfig, wire, stateFuture)
  }

  /**
   * A wire with no handshake or no result counts as not accepted.
   */
  private fun isWireAccepted(wire: ConnectionWire) = wire.handshake?.result?.isAccepted ?: false

  /**
   * Returns this wire's answer, computed when the shared result completes; requests that arrive
   * afterwards resolve immediately from it.
   */
  fun requestConnection(wire: ConnectionWire, requestConfig: SessionConfig): CompletableFuture<ConnectionResult> {
    // Remember the first accepted wire and complete with it if the state is already known
    if (isWireAccepted(wire) && currentWire == null) {
      log.debug {
        decodeString(1915456980 - 26587, 1915456980 - 26778, 72772010424853L.toInt()) + wire.id +
        decodeString(1915456980 - 26588, 1915456980 - 6032, 72772010424853L.toInt())
      }
      currentWire = wire
      // If the decision arrived before any accepted wire, this accepted wire completes the result
      // at once instead of waiting for the delay.
      if (stateFuture.isDone) {
        log.debug { decodeString(1915456980 - 26589, 1915456980 - 6789, 72772010424853L.toInt()) + stateFuture.get() }
        completeState(stateFuture.get())
      }
    }

    synchronized(pendingWires) {
      pendingWires.add(wire)
    }

    log.debug {
      decodeString(1915456980 - 26591, -1915456980 - -(-30078).toChar().code, 72772010424853L.toInt()) + wire.id +
      decodeString(1915456980 - 26592, -1915456980 - -8437, 72772010424853L.toInt()) + sessionName
    }

    askForConfirmation(requestConfig, wire)

    // Each caller gets its own mapping of the shared result, keyed by the wire it offered.
    return resultFuture.handle { resultWirePair, throwable -> resolveResult(wire, resultWirePair, throwable) }
  }

  private fun handleState(state: ConfirmationState) {
    when (state) {
      // Refusals need no wire, so they complete with null and every request maps the state
      // directly.
      ConfirmationState.DENIED, ConfirmationState.GUEST_LIMIT_REACHED -> {
        resultFuture.complete(Pair(null, state))
        return
      }
    }

    // Wait 2 more seconds for some wire to arrive, if there is a currently accepted one, just go on
    if (currentWire == null) {
      // Without an accepted wire, completeState later falls back to currentWire if one arrived
      // meanwhile, otherwise the first pending wire.
      delayFuture(Duration.ofSeconds(2)).thenAccept { completeState(state) }
    } else {
      completeState(state)
    }
  }

  private fun onStatusChanged(status: WireStatus) {
    // Any status other than active or pending ends the handler.
    if (status != ActiveWireStatus && status != PendingWireStatus) lifetime.terminate()
  }

  private fun subscribeFlow(resultWirePair: Pair<ConnectionWire?, ConfirmationState>, throwable: Throwable?): Any {
    val (wire) = resultWirePair
    // With no chosen wire there is nothing to watch, so the handler ends straight away.
    val flow = wire?.status ?: return lifetime.terminate()
    // The subscription lives only as long as the handler's lifetime.
    flow.advise(lifetime.lifetime, { status -> onStatusChanged(status) })
    return Unit
  }

  private fun onTerminated() {
    log.debug {
      decodeString(1629069030 + 8692, -1629069030 - 9679, 94191298699070L.toInt()) + sessionName +
      decodeString(1629069030 + 8693, 1629069030 + 14001, 94191298699070L.toInt())
    }
    // The manager is notified later on the application thread, not inside the termination
    // callback.
    getApplication().invokeLater { notifyProtocol() }
  }

  private fun notifyProtocol() {
    protocol.onHandlerTerminated(this)
  }

  private fun resolveResult(wire: ConnectionWire, resultWirePair: Pair<ConnectionWire?, ConfirmationState>, throwable: Throwable?): ConnectionResult {
    val (flow, state) = resultWirePair

    log.debug {
      decodeString(1413721020 - (-29713).toChar().code, 1413721020 - (-29698).toChar().code, 8408132255798L.toInt()) + wire.id +
      decodeString(1413721020 - (-29714).toChar().code, -1413721020 - -26161, 8408132255798L.toInt()) + flow?.id +
      decodeString(1413721020 - (-29715).toChar().code, -1413721020 - -21985, 8408132255798L.toInt()) + state
    }
    // A null wire means a refusal that applies to every request; otherwise only the chosen wire
    // gets the state.
    val isRequestedWire = (flow === wire || flow == null)

    log.debug {
      decodeString(1413721020 - (-29708).toChar().code, 1413721020 - (-31023).toChar().code, 8408132255798L.toInt()) + isRequestedWire
    }
    // Losing wires are declined whatever the decision was.
    if (!isRequestedWire) return ConnectionResult.DECLINED

    // Maps each confirmation state one-to-one; e.g. PASSWORD_REQUIRED on the chosen wire yields
    // PASSWORD_REQUIRED.
    return when (state) {
      ConfirmationState.ALLOWED -> ConnectionResult.ACCEPTED
      ConfirmationState.DENIED -> ConnectionResult.USER_DECLINED
      ConfirmationState.PASSWORD_REQUIRED -> ConnectionResult.PASSWORD_REQUIRED
      ConfirmationState.GUEST_LIMIT_REACHED -> ConnectionResult.GUEST_LIMIT_REACHED
    }
  }
}
