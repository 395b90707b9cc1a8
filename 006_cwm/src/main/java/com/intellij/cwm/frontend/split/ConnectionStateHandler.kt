/*
 * Reacts to connection state changes by turning declined connections into terminated ones and
 * showing an exit dialog for terminated ones. Declined states are passed to the inherited
 * handleConnectionState as a Terminated state built from a code and a reason text. Terminated
 * states switch to the EDT and pick a dialog by code, with terminate(exitCode) as the close
 * callback. Label and message strings come from a table in the companion object that is unpacked
 * once during class initialization and then decoded one entry at a time on demand, with each
 * result cached.
 */
package com.intellij.cwm.frontend.split

import com.intellij.cwm.frontend.notifications.GuestNotifications
import com.intellij.cwm.plugin.common.CodeWithMeCommonBundle
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.ui.Messages
import com.intellij.platform.split.connection.ConnectionDeclineReason
import com.intellij.util.application
import com.intellij.util.concurrency.ThreadingAssertions
import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind
import com.jetbrains.thinclient.PlatformFrontendSplitBundle
import com.jetbrains.thinclient.lifetime.Op
import com.jetbrains.thinclient.lifetime.decline.DeclineReasonDescription
import com.jetbrains.thinclient.lifetime.handler.AbstractConnectionStateHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ConnectionStateHandler(scope: CoroutineScope) : AbstractConnectionStateHandler(scope) {
  /**
   * Built once at construction from a decoded table entry followed by the current session's client
   * id, so a current session must exist then; it prefixes the error raised for unhandled codes in
   * showConnectionDialog.
   */
  override val textLabel: String =
    decryptString(184939770 + 31101, 184939770 + 8227, 137211135250744L.toInt()) +
    ClientSessionsUtil.getCurrentSession(application).clientId.value + ""

  /**
   * Only Declined and Terminated states do anything; every other state kind is ignored.
   */
  override suspend fun onConnectionStateChanged(state: ConnectionStateKind) {
    when (state) {
      is ConnectionStateKind.Declined -> handleConnectionState(state.toTerminated())
      is ConnectionStateKind.Terminated -> showExitDialog(state.exitCode, state.message)
      else -> Unit
    }
  }

  /**
   * Runs on the EDT because showConnectionDialog asserts it; ModalityState.any() lets it run even
   * while another modal dialog is open. terminate(exitCode) runs only if the selected branch
   * invokes or passes on the callback, which NORMAL, CONNECTION_CLOSED and
   * INVALID_CONNECTION_PARAMETERS do not.
   */
  suspend fun showExitDialog(exitCode: Int, message: String?) {
    val handleCoroutineContext = Dispatchers.EDT + ModalityState.any().asContextElement()
    withContext(handleCoroutineContext) {
      showConnectionDialog(connectionCodeOf(exitCode), message) { terminate(exitCode) }
    }
  }

  /**
   * Maps each of four decline reasons to an Op and that reason's description text, then builds
   * Terminated from the Op's numeric code. For example, HostExit gives
   * Terminated(Op.HOST_EXIT.code(), description text). Any other reason throws
   * IllegalStateException.
   */
  private fun ConnectionStateKind.Declined.toTerminated(): ConnectionStateKind.Terminated {
    // This key is mixed with each id in decryptString to pick the table entry.
    val stringKey = 88040966453805L.toInt()
    return when (val reason = reason) {
      ConnectionDeclineReason.UserDeclined -> Op.CONNECTION_DECLINED to DeclineReasonDescription(ConnectionDeclineReason.UserDeclined).text()
      ConnectionDeclineReason.GuestLimitReached -> Op.GUEST_LIMIT_REACHED to DeclineReasonDescription(ConnectionDeclineReason.GuestLimitReached).text()
      ConnectionDeclineReason.OtherControllerLaunched -> Op.OTHER_CONTROLLER_LAUNCHED to DeclineReasonDescription(ConnectionDeclineReason.OtherControllerLaunched).text()
      ConnectionDeclineReason.HostExit -> Op.HOST_EXIT to DeclineReasonDescription(ConnectionDeclineReason.HostExit).text()
      else -> error(decryptString(1568121480 + 41699, -1568121480 - 44162, stringKey) + reason)
    }.let { ConnectionStateKind.Terminated(it.first.code(), it.second) }
  }

  /**
   * Must be called on the EDT. Each handled code either returns, invokes onClose directly
   * (CONNECTION_DECLINED and CONNECTION_NOT_ACCEPTED, with no dialog), or passes message and
   * onClose to a dialog helper.
   */
  private fun showConnectionDialog(connectionCode: Op, message: String?, onClose: (() -> Unit)? = null) {
    val stringKey = 128968838389934L.toInt()
    ThreadingAssertions.assertEventDispatchThread()
    // Any Op not listed reaches the else branch, which throws with textLabel, a decoded text and
    // the code.
    when (connectionCode) {
      Op.NORMAL -> return
      Op.CONNECTION_CLOSED -> return
      Op.CONNECTION_DECLINED,
      Op.CONNECTION_NOT_ACCEPTED -> onClose?.invoke()
      Op.GUEST_LIMIT_REACHED -> GuestNotifications.showGuestLimitReachedDialog(onClose = onClose)
      Op.INVALID_CONNECTION_PARAMETERS -> Messages.showErrorDialog(
        PlatformFrontendSplitBundle.message(decryptString(439608780 - 50665, -439608780 + 57847, stringKey)),
        PlatformFrontendSplitBundle.message(decryptString(439608780 - 50664, -439608780 + 27011, stringKey))
      )
      Op.LOOKUP_FAILED -> GuestNotifications.showNoRetriesLeftDialog(onClose = onClose)
      Op.SESSION_NOT_FOUND -> {
        // A null message throws IllegalArgumentException before the dialog is shown.
        requireNotNull(message) { decryptString(439608780 - 50663, -439608780 + 43415, stringKey) }
        GuestNotifications.showSessionNotFoundDialog(message, onClose)
      }
      Op.CWM_CONNECTION_DECLINED -> GuestNotifications.showCwmConnectionDeclinedDialog(message, onClose = onClose)
      Op.FREE_SESSION_LIMIT_REACHED -> GuestNotifications.showFreeSessionEndedDialog(onClose = onClose)
      Op.KICKED_BY_HOST -> GuestNotifications.showKickedByHostDialog(onClose = onClose)
      Op.SESSION_ENDED_BY_HOST -> GuestNotifications.showSessionEndedByHostDialog(message, onClose = onClose)
      Op.CWM_HOST_EXITING -> GuestNotifications.showCwmHostExitingDialog(message, onClose = onClose)
      Op.HOST_EXIT,
      Op.KEEPALIVE -> {
        // HOST_EXIT and KEEPALIVE share the generic error dialog, which falls back to a bundle
        // message when message is null.
        GuestNotifications.showCwmErrorDialog(
          message ?: CodeWithMeCommonBundle.message(decryptString(439608780 - 50662, 439608780 - 43453, stringKey)),
          onClose = onClose
        )
      }
      else -> error("$textLabel${decryptString(439608780 - 50661, -439608780 + 39769, stringKey)}$connectionCode")
    }
  }

  companion object {
    /**
     * Per-character masks, cycled by index mod 7 and combined with the chunk key in unpackStrings.
     */
    private val chunkMasks = intArrayOf(89, 113, 100, 60, 25, 86, 82)

    // Key offset selected by the first character of an encrypted entry
    private val keyShifts = intArrayOf(
      30, 100, 254, 10, 28, 130, 193, 197, 76, 93,
      210, 141, 62, 194, 119, 99, 58, 217, 161, 85,
      249, 137, 149, 18, 52, 11, 169, 25, 113, 64,
      86, 103, 184, 205, 21, 238, 201, 140, 95, 75,
      88, 12, 123, 26, 92, 247, 133, 97, 51, 255,
      90, 204, 221, 252, 128, 216, 231, 189, 163, 110,
      83, 15, 48, 114, 57, 50, 232, 39, 142, 192,
      74, 89, 38, 188, 109, 144, 14, 236, 171, 251,
      154, 36, 68, 219, 112, 233, 20, 117, 9, 196,
      226, 176, 227, 5, 220, 235, 187, 118, 82, 37,
      6, 91, 60, 230, 214, 223, 202, 72, 124, 237,
      40, 165, 215, 84, 225, 248, 116, 34, 195, 61,
      168, 126, 63, 0, 218, 65, 35, 98, 16, 145,
      156, 198, 43, 234, 53, 120, 3, 66, 17, 107,
      182, 87, 101, 241, 47, 180, 243, 146, 209, 183,
      213, 203, 106, 32, 105, 206, 29, 8, 138, 253,
      190, 159, 166, 162, 158, 96, 178, 160, 69, 244,
      245, 211, 27, 111, 208, 148, 150, 242, 153, 41,
      79, 121, 13, 186, 122, 125, 199, 73, 19, 70,
      23, 104, 246, 54, 179, 177, 136, 1, 24, 172,
      127, 131, 81, 49, 250, 67, 102, 108, 134, 78,
      4, 7, 155, 71, 22, 56, 45, 59, 77, 94,
      2, 173, 239, 80, 132, 185, 174, 181, 229, 212,
      157, 31, 46, 222, 55, 147, 139, 191, 33, 115,
      228, 200, 170, 135, 224, 167, 207, 42, 151, 143,
      164, 240, 152, 129, 44, 175
    )

    /**
     * Both arrays hold 9 slots and are shared by every handler instance; the second is a cache
     * that decryptString fills as entries are first requested.
     */
    private val encryptedStrings: Array<String?>
    private val decryptedStrings: Array<String?>

    init {
      val strings = arrayOfNulls<String>(9)
      val count = unpackStrings("", 2, 51, strings, 0)
      // Starts at the index returned by the first call, so its entries follow the first call's
      // entries in the table.
      unpackStrings("", 30, 105, strings, count)
      encryptedStrings = strings
      decryptedStrings = arrayOfNulls(9)
    }

    // Splits length-prefixed chunks out of the packed data and unmasks each of them
    private fun unpackStrings(data: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
      var count = start
      var length = firstLength
      var position = 0
      // After each chunk, the character that follows it gives the next chunk's length, so with
      // firstLength 2 the first chunk is characters 0 to 1, character 2 holds the next length n,
      // and the next chunk spans characters 3 to 3+n-1. The loop ends once position reaches the
      // end of the data.
      while (true) {
        val chars = data.substring(position, position + length).toCharArray()
        var index = 0
        do {
          // Each character is XORed with key xor chunkMasks[index % 7]; with key 51, index 8 uses
          // mask 113, giving 51 xor 113 = 66.
          chars[index] = (chars[index].code xor (key xor chunkMasks[index % 7])).toChar()
          index++
        } while (index < chars.size)
        target[count++] = String(chars).intern()
        position += length
        if (position >= data.length) return count
        length = data[position].code
        position++
      }
    }

    // Decrypts an entry of the string table once and caches the result
    private fun decryptString(id: Int, seed: Int, key: Int): String {
      // The index is masked to 16 bits and must fall within the 9 table slots.
      val index = (id xor key xor 0xffffbf4e.toInt()) and 0xffff
      decryptedStrings[index]?.let { return it }
      val chars = encryptedStrings[index]!!.toCharArray()
      // The low byte of the first stored character selects the shift.
      val shift = keyShifts[chars[0].code and 0xff]
      val mixed = seed xor key
      // evenKey comes from the low byte of seed xor key and oddKey from the next byte; each has
      // the shift subtracted and wraps into 0..255. For example, a low byte of 10 with a shift of
      // 30 gives -20 + 256 = 236.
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
          // After each character, its key is rotated right by 3 within 8 bits and XORed with the
          // decoded character, so every key depends on the earlier characters of the same parity.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
        }
        else {
          chars[i] = (chars[i].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
        }
      }
      // The decoded string is interned and cached, so later calls with the same index return it
      // without decoding again.
      val result = String(chars).intern()
      decryptedStrings[index] = result
      return result
    }
  }
}
