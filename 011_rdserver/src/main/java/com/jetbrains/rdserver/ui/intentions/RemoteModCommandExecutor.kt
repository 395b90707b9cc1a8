/*
 * Wraps the platform's mod command executor so that commands are screened when the caller belongs
 * to a guest session, while other callers pass straight through. Interactive and batch execution
 * each check a different permission table, and both tables look through composite commands
 * recursively. A rejected command is not run at all; a fixed error command is run in its place.
 * Message and registry-key text comes from decodeString, which draws on a per-slot cache that the
 * companion's init prepares.
 */
package com.jetbrains.rdserver.ui.intentions

import com.intellij.codeWithMe.ClientId
import com.intellij.lang.impl.modcommand.ModCommandExecutorImpl
import com.intellij.modcommand.ActionContext
import com.intellij.modcommand.ModChooseAction
import com.intellij.modcommand.ModCommand
import com.intellij.modcommand.ModCommandExecutor
import com.intellij.modcommand.ModCompositeCommand
import com.intellij.modcommand.ModCopyToClipboard
import com.intellij.modcommand.ModCreateFile
import com.intellij.modcommand.ModDeleteFile
import com.intellij.modcommand.ModDisplayMessage
import com.intellij.modcommand.ModEditOptions
import com.intellij.modcommand.ModHighlight
import com.intellij.modcommand.ModMoveFile
import com.intellij.modcommand.ModNavigate
import com.intellij.modcommand.ModNothing
import com.intellij.modcommand.ModOpenUrl
import com.intellij.modcommand.ModShowConflicts
import com.intellij.modcommand.ModStartRename
import com.intellij.modcommand.ModStartTemplate
import com.intellij.modcommand.ModUpdateFileText
import com.intellij.modcommand.ModUpdateReferences
import com.intellij.modcommand.ModUpdateSystemOptions
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.editor.ClientEditorManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.registry.Registry
import com.jetbrains.rdserver.SplitBackendBundle

class RemoteModCommandExecutor : ModCommandExecutorImpl() {
  /**
   * Built once per executor and run in place of a whole rejected command, so even the allowed
   * parts of a rejected composite are dropped.
   */
  private val commandIsNotAvailable: ModCommand =
    ModCommand.error(SplitBackendBundle.message(decodeString(1339273260 + 8469, -1339273260 - 9918, 75730202647618L.toInt())))

  /**
   * With an editor, the guest check uses the client that owns that editor rather than the current
   * client.
   */
  override fun executeInteractively(context: ActionContext, command: ModCommand, editor: Editor?) {
    if (!isGuest(editor) || isAvailableForInteractive(command)) {
      super.executeInteractively(context, command, editor)
    }
    else {
      super.executeInteractively(context, commandIsNotAvailable, editor)
    }
  }

  /**
   * Batch execution has no editor, so the guest check falls back to ClientId.current.
   */
  override fun executeInBatch(context: ActionContext, command: ModCommand): ModCommandExecutor.BatchExecutionResult {
    if (!isGuest() || isAvailableForBatch(command)) {
      return super.executeInBatch(context, command)
    }
    else {
      return super.executeInBatch(context, commandIsNotAvailable)
    }
  }

  /**
   * A composite passes only if every child passes; an empty composite passes because all() is true
   * on no elements. The when has no else branch, so a new ModCommand subtype stops compiling until
   * it is listed here.
   */
  private fun isAvailableForInteractive(command: ModCommand): Boolean =
    when (command) {
      is ModCompositeCommand -> command.commands().all { isAvailableForInteractive(it) }
      is ModChooseAction, is ModCreateFile, is ModDeleteFile, is ModMoveFile, is ModDisplayMessage, is ModHighlight, is ModNavigate, is ModNothing, is ModStartRename,
        is ModStartTemplate, is ModUpdateFileText, is ModUpdateReferences -> true
      is ModUpdateSystemOptions -> false
      is ModShowConflicts -> canShowDialog
      is ModEditOptions<*> -> canShowDialog
      is ModCopyToClipboard -> true
      is ModOpenUrl -> true
    }

  /**
   * This differs from the interactive table only in that ModShowConflicts and ModEditOptions are
   * accepted without checking canShowDialog.
   */
  private fun isAvailableForBatch(command: ModCommand): Boolean = when (command) {
    is ModCompositeCommand -> command.commands().all { isAvailableForBatch(it) }
    is ModChooseAction, is ModCreateFile, is ModDeleteFile, is ModMoveFile, is ModDisplayMessage, is ModHighlight, is ModNavigate, is ModNothing, is ModStartRename,
      is ModStartTemplate, is ModUpdateFileText, is ModUpdateReferences, is ModShowConflicts, is ModEditOptions<*>, is ModCopyToClipboard, is ModOpenUrl -> true
    is ModUpdateSystemOptions -> false
  }

  /**
   * When no session exists for the client, the caller counts as not a guest and commands run
   * unfiltered.
   */
  private fun isGuest(editor: Editor? = null): Boolean {
    val clientId = editor?.let { ClientEditorManager.getClientId(editor) }
    val session = ClientSessionsManager.getAppSession(clientId ?: ClientId.current)
                  ?: return false
    return session.isGuest
  }

  /**
   * The registry is read on every access, so a change to the flag applies to the next command
   * without recreating the executor.
   */
  private val canShowDialog: Boolean
    get() = Registry.`is`(decodeString(-327543930 + 35628, 327543930 - 43672, 91826073277363L.toInt()))

  private companion object {
    // Strings are kept encrypted; each one is decoded on first use and cached.
    private val encryptedStrings: Array<String?>
    private val decodedStrings: Array<String?>

    // Indexed by the low byte of a stored string's first character; the entry is subtracted from
    // both decoding keys.
    private val SEED_TABLE = intArrayOf(
      82, 193, 49, 44, 117, 54, 155, 176, 98, 212, 218, 39, 89, 222, 145, 195,
      35, 168, 86, 224, 38, 111, 61, 29, 197, 56, 236, 207, 139, 109, 132, 215,
      239, 22, 221, 36, 247, 189, 75, 230, 161, 59, 9, 151, 163, 43, 243, 173,
      101, 133, 245, 105, 121, 66, 141, 187, 190, 116, 33, 131, 23, 60, 229, 90,
      110, 142, 68, 13, 126, 120, 177, 67, 104, 51, 46, 115, 172, 147, 113, 137,
      128, 148, 73, 114, 251, 48, 160, 31, 70, 203, 4, 156, 55, 180, 150, 191,
      248, 208, 175, 196, 112, 214, 84, 45, 58, 170, 78, 210, 100, 87, 72, 211,
      158, 62, 235, 241, 233, 79, 135, 7, 234, 209, 1, 184, 181, 25, 205, 122,
      202, 88, 53, 231, 169, 103, 41, 92, 24, 249, 34, 144, 130, 99, 77, 96,
      129, 192, 143, 123, 52, 64, 3, 167, 97, 227, 20, 12, 201, 204, 107, 186,
      153, 164, 32, 146, 76, 17, 140, 42, 179, 93, 178, 108, 16, 157, 11, 134,
      166, 149, 255, 118, 119, 14, 6, 171, 50, 47, 26, 223, 27, 200, 95, 106,
      185, 182, 254, 174, 30, 40, 238, 125, 91, 138, 69, 19, 159, 240, 194, 226,
      124, 216, 242, 165, 217, 213, 136, 183, 154, 21, 244, 85, 74, 81, 237, 28,
      219, 246, 15, 2, 5, 253, 10, 252, 37, 162, 250, 206, 63, 220, 198, 232,
      188, 18, 57, 94, 199, 102, 0, 8, 228, 152, 83, 65, 80, 71, 225, 127
    )

    init {
      // Holds 11 slots, so all chunks across both segments together must not exceed 11.
      val strings = arrayOfNulls<String>(11)
      var count = 0
      // Each segment is a sequence of length-prefixed chunks; the first chunk's length is given separately.
      for ((data, firstLength, key) in listOf(Triple("", 26, 46), Triple("", 19, 111))) {
        var length = firstLength
        var offset = 0
        while (true) {
          val chars = data.substring(offset, offset + length).toCharArray()
          for (index in chars.indices) {
            // For example, a character at index 9 uses the mask for 9 % 7 = 2, which is 78.
            val mask = when (index % 7) {
              0 -> 30
              1 -> 124
              2 -> 78
              3 -> 97
              4 -> 82
              5 -> 65
              else -> 30
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
          }
          strings[count++] = String(chars).intern()
          offset += length
          // After each chunk, the next character is read as the length of the following chunk and
          // then skipped.
          if (offset >= data.length) break
          length = data[offset].code
          offset++
        }
      }
      encryptedStrings = strings
      decodedStrings = arrayOfNulls(11)
    }

    fun decodeString(index: Int, key: Int, salt: Int): String {
      // Only the low 16 bits are used, and the result must land within the 11 filled slots.
      val slot = (index xor salt xor 0xd03) and 0xffff
      if (decodedStrings[slot] == null) {
        val chars = encryptedStrings[slot]!!.toCharArray()
        val seed = SEED_TABLE[chars[0].code and 0xff]
        val mixed = key xor salt
        // The even key starts from the low byte of key xor salt, and the odd key starts from the
        // second byte. The seed is subtracted from each, and a negative result is wrapped back
        // into 0..255.
        var evenKey = (mixed and 0xff) - seed
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - seed
        if (oddKey < 0) {
          oddKey += 256
        }
        // Even and odd positions each use their own running key. After each character, its key is
        // rotated right by three bits within a byte and then XORed with the character just
        // decoded, so the characters must be decoded in order.
        for (position in chars.indices) {
          if (position % 2 == 0) {
            chars[position] = (chars[position].code xor evenKey).toChar()
            evenKey = ((evenKey ushr 3 or (evenKey shl 5)) xor chars[position].code) and 0xff
          }
          else {
            chars[position] = (chars[position].code xor oddKey).toChar()
            oddKey = ((oddKey ushr 3 or (oddKey shl 5)) xor chars[position].code) and 0xff
          }
        }
        // Cached, so later calls for the same slot return the same interned string without
        // decoding again.
        decodedStrings[slot] = String(chars).intern()
      }
      return decodedStrings[slot]!!
    }
  }
}
