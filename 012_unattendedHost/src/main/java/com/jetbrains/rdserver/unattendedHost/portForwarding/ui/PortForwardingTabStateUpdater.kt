/*
 * Keeps the port forwarding tab's UI rows in step with per-client port events, acting as a
 * PerClientPortListener over a shared PortForwardingTabState. Each callback first drops ports that
 * ForwardedPortUtil reports as non-user TCP ports, then finds the matching row in one of the
 * state's three lists (reverse, exposed or direct) and writes the event's value into that row's
 * properties, or adds or removes the row. Events for ports without a row are ignored or only
 * logged. Log messages come from an encoded string table in the companion, decoded lazily on first
 * use and then cached.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortListener
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isExposedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientReversedForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.portForwarding.utils.ForwardedPortUtil
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardPortUiDataFactory
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedPortUiData
import javax.swing.Icon

/**
 * The lifetime is handed to ForwardPortUiDataFactory for every row this listener creates, and the
 * state is the tab model that all callbacks read and change.
 */
class PortForwardingTabStateUpdater(
  private val lifetime: Lifetime,
  private val state: PortForwardingTabState
) : PerClientPortListener {

  override fun portAdded(session: ClientAppSession, port: ForwardedPort) {
    when {
      ForwardedPortUtil.isNonUserTcpPort(port) -> return
      // While the state is saving, added ports produce no row.
      state.isSaving -> return
    }

    // A port that already has a row is not added again, so repeated add events for one target port
    // leave a single row.
    val existingUiData = findForwardedPortUiDataForPort(port)
    if (existingUiData != null) {
      return
    }

    state.addForwardedPort(
      ForwardPortUiDataFactory.createUiDataFromForwardedPort(lifetime, port)
    )
  }

  /**
   * A removal for a port without a row is only logged and changes nothing.
   */
  override fun portRemoved(session: ClientAppSession, port: ForwardedPort) {
    when {
      ForwardedPortUtil.isNonUserTcpPort(port) -> return
    }

    val existingUiData = findForwardedPortUiDataForPort(port)

    when {
      existingUiData == null -> {
        logger.info(decryptString(1427020157, 1427043372, 41928897774255L.toInt()))
      }
      else -> {
        state.removeForwardedPort(existingUiData)
      }
    }
  }

  override fun nameChanged(session: ClientAppSession, port: ForwardedPort, oldName: String?, newName: String?) {
    when {
      ForwardedPortUtil.isNonUserTcpPort(port) -> return
    }

    val existingUiData = findForwardedPortUiDataForPort(port)

    when {
      existingUiData == null -> {
        return
      }
      existingUiData.nameProperty == null -> {
        return
      }
      else -> {
        // A null name is shown as an empty string, and rows whose name property is null are left
        // untouched.
        val newNameStub = newName ?: ""

        existingUiData.nameProperty.set(newNameStub)
      }
    }
  }

  override fun descriptionChanged(session: ClientAppSession, port: ForwardedPort, oldDescription: String?, newDescription: String?) {
    when {
      ForwardedPortUtil.isNonUserTcpPort(port) -> return
    }

    val existingUiData = findForwardedPortUiDataForPort(port)

    when {
      existingUiData == null -> {
        return
      }
      existingUiData.descriptionProperty == null -> {
        return
      }
      else -> {
        val newDescriptionStub = newDescription ?: ""

        existingUiData.descriptionProperty.set(newDescriptionStub)
      }
    }
  }

  /**
   * A null new icon is ignored, so this callback can replace a status icon but never clear it; it
   * also does nothing for rows whose status has no icon property.
   */
  override fun iconChanged(session: ClientAppSession, port: ForwardedPort, oldIcon: Icon?, newIcon: Icon?) {
    when {
      ForwardedPortUtil.isNonUserTcpPort(port) -> return
    }

    when {
      newIcon == null -> {
        return
      }
    }

    val existingUiData = findForwardedPortUiDataForPort(port)

    when {
      existingUiData == null -> {
        return
      }
      existingUiData.statusProperty?.icon == null -> {
        return
      }
      else -> {
        existingUiData.statusProperty?.icon?.set(newIcon)
      }
    }
  }

  override fun tooltipChanged(session: ClientAppSession, port: ForwardedPort, oldTooltip: String?, newTooltip: String?) {
    when {
      ForwardedPortUtil.isNonUserTcpPort(port) -> return
    }

    val existingUiData = findForwardedPortUiDataForPort(port)

    when {
      existingUiData == null -> {
        return
      }
      existingUiData.tooltipProperty == null -> {
        return
      }
      else -> {
        existingUiData.tooltipProperty.set(newTooltip ?: "")
      }
    }
  }

  /**
   * The row is marked read-only and the reason becomes its tooltip, with a null reason giving an
   * empty tooltip.
   */
  override fun becameReadOnly(session: ClientAppSession, port: ForwardedPort, reason: String?) {
    when {
      ForwardedPortUtil.isNonUserTcpPort(port) -> return
    }

    val existingUiData = findForwardedPortUiDataForPort(port)

    when {
      existingUiData == null -> {
        logger.info(decryptString(1948415373, -1948406821, 6281190583902L.toInt()))
      }
      else -> {
        existingUiData.isReadOnlyProperty.set(true)
        existingUiData.tooltipProperty.set(reason ?: "")
      }
    }
  }

  /**
   * The new exposed URL is written into the row's local port value property, if the row has one.
   */
  override fun exposedUrlChanged(session: ClientAppSession, port: ForwardedPort, newUrl: String) {
    when {
      ForwardedPortUtil.isNonUserTcpPort(port) -> return
    }

    val existingUiData = findForwardedPortUiDataForPort(port)

    when {
      existingUiData == null -> {
        return
      }
      existingUiData.localPortValueProperty == null -> {
        return
      }
      else -> {
        existingUiData.localPortValueProperty.set(newUrl)
      }
    }
  }

  /**
   * The row refreshes whatever depends on the socket state itself; an unknown port is skipped
   * silently.
   */
  override fun stateChanged(session: ClientAppSession, port: ForwardedPort, newState: ServerSocketPortState) {
    when {
      ForwardedPortUtil.isNonUserTcpPort(port) -> return
    }

    val existingUiData = findForwardedPortUiDataForPort(port)

    existingUiData?.updateStateDependentData(newState)
  }

  /**
   * The list is chosen by configuration kind, checked in order: per-client reversed, then exposed,
   * else direct. A configuration that is both reversed and exposed is therefore searched in the
   * reverse list.
   */
  private fun findForwardedPortUiDataForPort(port: ForwardedPort): ForwardedPortUiData? {
    val rawConfiguration = port.configuration

    val sourceForwardedPorts = when {
      rawConfiguration.isPerClientReversedForwardedPort() -> {
        state.reverseForwardPorts
      }
      rawConfiguration.isExposedPort() -> {
        state.exposedPorts
      }
      else -> {
        state.directForwardPorts
      }
    }

    // The first row matches when its current forwarded port has the same target port number, or
    // else when its remote port text parses to that number. Example: a row with no forwarded port
    // and remote text "8080" matches an event for target 8080. Text "abc" parses to null and never
    // matches.
    return sourceForwardedPorts.firstOrNull { uiData ->
      val currentForwardedPort = uiData.forwardedPortProperty.value

      val isSameTargetPort = currentForwardedPort != null && currentForwardedPort.targetPortNumber.equals(port.targetPortNumber)
      val isMatchingLocalPort = !isSameTargetPort && uiData.remotePortValueProperty.value.toIntOrNull() == port.targetPortNumber

      when {
        isSameTargetPort || isMatchingLocalPort -> {
          true
        }
        else -> {
          false
        }
      }
    }.also { data ->
      val name = data?.name
      val nonNullAssignableForwardedPort = data?.forwardedPortProperty?.value

      // Every lookup is logged, and the name and port appear as null when no row matched.
      logger.info(decryptString(-7164920, 7174718, 13159772649430L.toInt()) + name +
        decryptString(-7164919, 7150574, 13159772649430L.toInt()) + nonNullAssignableForwardedPort + "")
    }
  }

  companion object {
    /**
     * These seven values are cycled by character position (i % 7) when the string table is
     * unmasked.
     */
    private val CHUNK_MASKS = intArrayOf(47, 10, 22, 108, 36, 126, 115)

    /**
     * The table has 256 entries, indexed by the low byte of an entry's first character, and gives
     * the offset subtracted from both decoding keys.
     */
    private val SUBSTITUTION_TABLE = intArrayOf(
      11, 255, 48, 42, 31, 245, 99, 176, 4, 77, 223, 190, 122, 96, 38, 212,
      68, 164, 117, 113, 209, 120, 153, 174, 102, 55, 230, 160, 114, 118, 232, 93,
      167, 201, 80, 211, 156, 173, 151, 15, 116, 21, 87, 45, 198, 154, 235, 228,
      131, 224, 165, 191, 199, 248, 5, 63, 57, 177, 161, 3, 202, 143, 14, 203,
      221, 108, 46, 213, 29, 171, 75, 145, 155, 206, 101, 229, 182, 109, 226, 2,
      112, 62, 236, 239, 40, 106, 130, 13, 242, 132, 69, 9, 111, 240, 196, 234,
      141, 67, 6, 84, 27, 179, 227, 1, 225, 147, 172, 217, 54, 233, 86, 140,
      178, 152, 215, 71, 251, 37, 150, 168, 19, 33, 180, 219, 105, 185, 157, 220,
      60, 243, 148, 36, 250, 195, 104, 44, 115, 175, 135, 56, 210, 39, 188, 146,
      47, 88, 107, 197, 76, 81, 32, 162, 28, 249, 51, 97, 72, 123, 134, 163,
      73, 34, 207, 193, 139, 20, 30, 124, 18, 231, 119, 8, 49, 61, 138, 25,
      181, 144, 52, 170, 149, 184, 58, 66, 83, 192, 70, 205, 214, 74, 90, 189,
      53, 98, 64, 194, 50, 200, 128, 22, 186, 110, 10, 252, 158, 82, 204, 24,
      125, 100, 159, 126, 216, 169, 43, 35, 95, 166, 238, 103, 92, 244, 183, 23,
      187, 12, 253, 129, 0, 41, 94, 78, 237, 59, 241, 136, 254, 16, 127, 85,
      218, 89, 137, 79, 17, 26, 91, 121, 222, 208, 246, 247, 142, 133, 65, 7
    )

    /**
     * The table is built while the companion initializes, which happens in declaration order.
     * CHUNK_MASKS must stay above this line or it would still be null when decodeStringTable reads
     * it.
     */
    private val encodedStrings: Array<String?> = decodeStringTable()

    /**
     * One cache slot for each of the 13 table entries, filled on first use by decryptString.
     */
    private val decodedStrings = arrayOfNulls<String>(13)

    private val logger: Logger = Logger.getInstance(Companion::class.java)

    // Splits the encoded blobs into length-prefixed chunks and unmasks each chunk with an XOR key.
    private fun decodeStringTable(): Array<String?> {
      val table = arrayOfNulls<String>(13)
      var count = 0
      var blob = ""
      var blobLength = blob.length
      var chunkLength = 8
      var position = -1
      var chunkKey = 41
      var isLastBlob = false
      // Each pass skips the length character by pre-incrementing position, then unmasks the chunk
      // and reads the next length from the character after it. Example: with length 8 and position
      // -1, characters 0..7 are read, position becomes 8, and the character at 8 gives the next
      // length. The next pass starts at 9.
      while (true) {
        position++
        val chars = blob.substring(position, position + chunkLength).toCharArray()
        var i = 0
        do {
          // The key for each character is chunkKey xor the cycled mask. Example: chunkKey 41 at i
          // = 3 gives 41 xor 108 = 69.
          chars[i] = (chars[i].code xor (chunkKey xor CHUNK_MASKS[i % 7])).toChar()
          i++
        } while (i < chars.size)
        table[count++] = String(chars).intern()
        position += chunkLength
        if (position < blobLength) {
          chunkLength = blob[position].code
          continue
        }
        // After the first blob runs out, the loop restarts on a second blob with key 84 and a
        // first chunk length of 13. It returns once that blob is also used up.
        if (isLastBlob) {
          return table
        }
        blob = ""
        blobLength = blob.length
        chunkLength = 13
        position = -1
        chunkKey = 84
        isLastBlob = true
      }
    }

    // Decodes an entry of the string table once and caches the result.
    private fun decryptString(selector: Int, key: Int, seed: Int): String {
      // Only the low 16 bits are used as the index, which must land in 0..12 or the arrays throw.
      val index = (selector xor seed xor 0x5bd4) and 0xffff
      if (decodedStrings[index] == null) {
        val chars = encodedStrings[index]!!.toCharArray()
        val offset = SUBSTITUTION_TABLE[chars[0].code and 0xff]
        val mixedKey = key xor seed
        // The low byte of key xor seed gives the even key and the second byte gives the odd key.
        // Each has the offset subtracted and wraps into 0..255. Example: a low byte of 10 with
        // offset 20 gives -10 + 256 = 246.
        var evenKey = (mixedKey and 0xff) - offset
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixedKey and 0xffff) ushr 8) - offset
        if (oddKey < 0) {
          oddKey += 256
        }
        // Even and odd positions use separate keys. After each character, its key is rotated right
        // by 3 within 8 bits and xored with the decoded character, so each output depends on all
        // earlier ones at that parity. Example: rotating 1 gives 32.
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          } else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        // The decoded string is cached, so later calls for the same index skip decoding.
        decodedStrings[index] = String(chars).intern()
      }
      return decodedStrings[index]!!
    }
  }
}
