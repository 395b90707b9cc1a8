/*
 * Serves undo and redo requests sent from a remote frontend by running them against the backend
 * undo stacks and reporting per-file stack sizes back. handleFrontendRequest dispatches each
 * request: flush requests go to the command merger, and undo/redo requests go to
 * handleUndoRedoRequest. That method resolves the editor, performs the action while a processing
 * flag is raised, then pushes one RdStackSizeItem for the editor and one for each matching file
 * into the ChangeScope. Size mismatches with the frontend are collected into one message that
 * reportUndoCorruption logs and may act on. Message text comes from a packed string table in the
 * companion, decoded on first use and cached by index.
 */
package com.jetbrains.rdserver.undo

import com.intellij.ide.impl.UndoRemoteBehaviorService
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.command.impl.UndoSpy
import com.intellij.openapi.command.undo.DocumentReference
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.RdAbstractUndoRequest
import com.jetbrains.rd.ide.model.RdFileId
import com.jetbrains.rd.ide.model.RdStackSizeItem
import com.jetbrains.rd.ide.model.RdUndoFlushRequest
import com.jetbrains.rd.ide.model.RdUndoRedoRequest
import com.jetbrains.rd.ide.requests.ChangeScope
import com.jetbrains.rd.platform.codeWithMe.undo.RdAbstractUndoManager
import com.jetbrains.rdserver.fileEditors.BackendFileEditorHost
import com.jetbrains.rdserver.requests.RequestExecutionContext
import com.jetbrains.rdserver.vfs.bind
import kotlin.jvm.internal.Ref
import org.jetbrains.annotations.ApiStatus
import java.util.concurrent.atomic.AtomicBoolean

@ApiStatus.Experimental
class BackendUndoManager(project: Project) : RdAbstractUndoManager(project) {
  companion object {
    // per-position masks used when unpacking the string table
    private val CHUNK_KEYS = intArrayOf(40, 105, 41, 27, 52, 102, 122)

    // substitution table used when decrypting a string of the table
    private val KEY_TABLE = intArrayOf(
      177, 124, 119, 34, 233, 164, 108, 250, 226, 217,
      102, 100, 225, 110, 215, 166, 41, 49, 207, 222,
      247, 28, 136, 153, 201, 200, 56, 12, 183, 131,
      244, 135, 160, 210, 218, 206, 103, 178, 39, 251,
      81, 197, 126, 98, 165, 129, 5, 245, 167, 31,
      54, 228, 229, 180, 25, 104, 91, 73, 158, 27,
      43, 236, 89, 65, 84, 252, 181, 14, 107, 152,
      254, 151, 71, 130, 2, 85, 109, 223, 23, 184,
      155, 53, 212, 64, 117, 205, 224, 15, 182, 209,
      189, 47, 18, 74, 227, 45, 174, 114, 106, 196,
      82, 199, 156, 13, 214, 190, 35, 142, 138, 234,
      134, 118, 26, 175, 67, 232, 22, 144, 10, 97,
      55, 75, 150, 170, 235, 44, 6, 141, 93, 204,
      203, 0, 86, 78, 96, 147, 243, 37, 173, 132,
      172, 121, 125, 140, 239, 76, 195, 188, 105, 143,
      63, 237, 213, 208, 186, 230, 159, 60, 30, 179,
      72, 253, 20, 240, 88, 101, 148, 161, 9, 221,
      58, 29, 112, 123, 113, 11, 255, 146, 137, 24,
      42, 216, 116, 3, 191, 62, 242, 238, 48, 115,
      79, 198, 154, 185, 68, 87, 133, 120, 57, 211,
      1, 40, 111, 21, 220, 128, 122, 36, 4, 61,
      149, 69, 94, 70, 80, 248, 193, 33, 187, 249,
      92, 38, 77, 145, 83, 52, 66, 50, 219, 59,
      168, 192, 163, 162, 139, 241, 176, 194, 8, 99,
      90, 7, 171, 202, 16, 46, 169, 231, 19, 32,
      157, 95, 246, 17, 51, 127
    )

    private val encryptedStrings: Array<String?> = unpackStrings()
    /**
     * Decoded strings, filled lazily by decryptString at the same index as their packed form in
     * encryptedStrings.
     */
    private val decryptedStrings = arrayOfNulls<String>(16)

    private val LOG = logger<BackendUndoManager>()

    /**
     * Held in the companion, so setting it switches undo off for every BackendUndoManager at once.
     */
    private var undoDisabled = false

    @JvmStatic
    fun setUndoDisabled(disabled: Boolean) {
      undoDisabled = disabled
    }

    @JvmStatic
    fun isUndoDisabled(): Boolean = undoDisabled

    @JvmStatic
    fun isUndoEnabled(): Boolean = !isUndoDisabled()

    /**
     * Fills the table from two packed runs, and the second run starts writing where the first
     * stopped.
     */
    private fun unpackStrings(): Array<String?> {
      val strings = arrayOfNulls<String>(16)
      val count = unpackChunks("", 7, 86, strings, 0)
      unpackChunks("", 10, 37, strings, count)
      return strings
    }

    // each chunk is followed by a char holding the length of the next chunk
    private fun unpackChunks(data: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
      var count = start
      var length = firstLength
      var position = 0
      while (true) {
        val chars = data.substring(position, position + length).toCharArray()
        for (i in chars.indices) {
          // Each char is XORed with the run key combined with a mask chosen by position modulo 7,
          // so positions 0 and 7 share a mask.
          chars[i] = (chars[i].code xor (key xor CHUNK_KEYS[i % 7])).toChar()
        }
        target[count++] = String(chars).intern()
        position += length
        // Stops once the read position reaches the end of the data, and returns the next free slot
        // so a following run can append.
        if (position >= data.length) return count
        length = data[position].code
        position++
      }
    }

    /**
     * The slot index comes from selector and salt, so the same pair always maps to the same cached
     * entry. keyBits and salt seed two running keys, one for even positions and one for odd
     * positions.
     */
    private fun decryptString(selector: Int, keyBits: Int, salt: Int): String {
      val index = (selector xor salt xor 0x4ff5) and 0xffff
      if (decryptedStrings[index] == null) {
        val chars = encryptedStrings[index]!!.toCharArray()
        // The first packed char picks a shift through KEY_TABLE, and that shift is subtracted from
        // both seed bytes.
        val shift = KEY_TABLE[chars[0].code and 0xff]
        val mixed = keyBits xor salt
        var evenKey = (mixed and 0xff) - shift
        // Wraps into the byte range, for example 10 - 30 = -20 becomes 236.
        if (evenKey < 0) evenKey += 256
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) oddKey += 256
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            // Rotates the 8-bit key right by 3 and XORs in the decoded char, so each key depends
            // on all earlier decoded chars of the same parity. For example, a key of 0x01 rotates
            // to 0x20.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        decryptedStrings[index] = String(chars).intern()
      }
      return decryptedStrings[index]!!
    }

    /**
     * Compares the backend undo and redo sizes for docRef with the sizes the frontend sent. It
     * pushes the real sizes when they match, or -1/-1 plus an error line when they do not.
     */
    private fun pushStackSizeItem(manager: BackendUndoManager,
                                  request: RdUndoRedoRequest,
                                  errorMessage: Ref.ObjectRef<String?>,
                                  changeScope: ChangeScope,
                                  fileId: RdFileId?,
                                  docRef: DocumentReference?) {
      // Only the low 32 bits of the literal are kept, and they serve as the salt for every
      // decryptString call in this method.
      val stringKey = 89222783428926L.toInt()
      val backendUndoStackSize = manager.getStackSize(docRef, true)
      val backendRedoStackSize = manager.getStackSize(docRef, false)
      val sameStackSizes = manager.sameStackSizes(fileId, request, backendUndoStackSize, backendRedoStackSize)
      val size = if (sameStackSizes) {
        RdStackSizeItem(
          fileId,
          backendUndoStackSize,
          backendRedoStackSize
        )
      } else {
        val message = "${decryptString(-867159120 + -(-29462).toChar().code, -867159120 - 26192, stringKey)}$fileId${decryptString(-867159120 + -(-29461).toChar().code, 867159120 + 27787, stringKey)}"
        if (errorMessage.element != null) {
          // Later mismatches are appended on new lines, so one report covers every file that
          // diverged.
          errorMessage.element += "\n$message"
        } else {
          errorMessage.element = message
        }
        RdStackSizeItem(
          fileId,
          -1,
          -1
        )
      }
      changeScope.pushChange(size)
    }
  }

  /**
   * Raised only while undoOrRedo runs for a frontend request with undo enabled, and exposed
   * through isFrontendRequestProcessing.
   */
  private val isFrontendUndoRequestProcessing = AtomicBoolean()
  /**
   * Set and cleared by frontendRequestExecutionStarted/Finished, so callers must pair those two
   * calls or canUseOriginator stays false.
   */
  private val isFrontendRequestExecuting = AtomicBoolean()

  override fun createUndoSpy(): UndoSpy {
    return BackendUndoSpy(project)
  }

  override fun canUseOriginator(): Boolean {
    return isUndoEnabled() && !isFrontendRequestExecuting.get()
  }

  /**
   * Uses the reference's file when present and otherwise the file behind its document. It returns
   * null when neither is available.
   */
  fun getFileId(session: ClientAppSession, docRef: DocumentReference): RdFileId? {
    val docFile = docRef.file
    val file = when {
      docFile != null -> {
        docFile
      }

      else -> docRef.document?.let { FileDocumentManager.getInstance().getFile(it) } ?: return null
    }

    return file.bind(session)
  }

  internal fun frontendRequestExecutionStarted() {
    isFrontendRequestExecuting.set(true)
  }

  internal fun frontendRequestExecutionFinished() {
    isFrontendRequestExecuting.set(false)
  }

  internal fun handleFrontendRequest(context: RequestExecutionContext, changeScope: ChangeScope, request: RdAbstractUndoRequest) {
    // With undo disabled, only flushes are still honoured and undo/redo requests are dropped.
    if (isUndoDisabled()) {
      if (request is RdUndoFlushRequest) {
        handleUndoFlushRequest()
      }
      return
    }

    if (request is RdUndoRedoRequest) {
      handleUndoRedoRequest(context, changeScope, request)
    } else if (request is RdUndoFlushRequest) {
      handleUndoFlushRequest()
    }
  }

  internal fun isFrontendRequestProcessing(): Boolean = isFrontendUndoRequestProcessing.get()

  private fun handleUndoRedoRequest(context: RequestExecutionContext,
                                    changeScope: ChangeScope,
                                    request: RdUndoRedoRequest) {
    val stringKey = 1854601219937L.toInt()
    val errorMessage = Ref.ObjectRef<String?>()
    val undo = request.isUndo
    val editor = getFileEditor(context, request)
    // Only documents whose file ids appear in the request get a per-file size item.
    val patchTargets = getDocRefs(context.appSession, editor)
      .filter { it.fileId in request.fileIds }

    // Availability is checked only when undo is enabled, and an unavailable action records an
    // error without running.
    if (isUndoEnabled() && !isUndoRedoAvailable(editor, undo)) {
      errorMessage.element = decryptString(-824692440 - -20330, 824692440 - 31310, stringKey)
    }
    else {
      try {
        if (isUndoEnabled()) {
          isFrontendUndoRequestProcessing.set(true)
        }
        undoOrRedo(editor, undo)
      }
      finally {
        // Cleared in finally, so an exception from undoOrRedo cannot leave the flag set.
        isFrontendUndoRequestProcessing.set(false)
      }

      if (UndoRemoteBehaviorService.debugExperimentalFrontendUndo()) {
        LOG.warn(dumpState(editor, decryptString(-824692440 - -20331, 824692440 - 20527, stringKey)))
      }

      // The editor-wide item, with a null fileId, is pushed before the per-file items, which
      // matches getIndex mapping a null id to slot 0.
      pushStackSizeItem(this, request, errorMessage, changeScope, null, null)
      patchTargets.forEach { (fileId, itemMarker) ->
        pushStackSizeItem(this, request, errorMessage, changeScope, fileId, itemMarker)
      }
    }

    errorMessage.element?.let { reportUndoCorruption(editor, it) }
  }

  private fun handleUndoFlushRequest() {
    flushCurrentCommandMerger()
  }

  private fun reportUndoCorruption(fileEditor: FileEditor?, errorMessage: String) {
    val stringKey = 1024167760207L.toInt()
    val isUndoEnabled = isUndoEnabled()
    // XOR with the enabled flag makes this true when undo is enabled and the backend fallback is
    // off, or when undo is disabled and the fallback is on.
    val experimentalFallbackEnabled = UndoRemoteBehaviorService.isBackendFallbackEnabled().xor(isUndoEnabled)
    // log full info about current undo-redo state
    LOG.warn("${decryptString(1965525720 + 5083, 1965525720 + 16289, stringKey)}$experimentalFallbackEnabled\n${errorMessage}\n${dumpState(fileEditor, decryptString(1965525720 + 5082, -1965525720 - 16479, stringKey))}")
    // With undo enabled and the computed flag false, the method returns after the first dump and
    // leaves the stacks as they are.
    if (isUndoEnabled) {
      if (!experimentalFallbackEnabled) return
      // clear the undo stacks of the editor
      clearStacks(fileEditor)
    }
    LOG.warn(dumpState(fileEditor, decryptString(1965525720 + 5080, -1965525720 - 8821, stringKey)))
  }

  private fun getFileEditor(context: RequestExecutionContext, request: RdUndoRedoRequest): FileEditor? {
    val stringKey = 77008320641766L.toInt()
    // A request without an editor id yields no editor rather than an error.
    val editorId = request.fileEditorId ?: return null
    val session = context.appSession.projectSessions.find { it.project == project }
                  ?: throw IllegalArgumentException(decryptString(-443016600 - -(-9552).toChar().code, 443016600 - (-23721).toChar().code, stringKey))

    return BackendFileEditorHost.getInstance(session).getEditor(editorId)
           ?: throw IllegalArgumentException(decryptString(-443016600 - -(-9545).toChar().code, 443016600 - (-22034).toChar().code, stringKey))
  }

  private fun sameStackSizes(
    fileId: RdFileId?,
    frontendRequest: RdUndoRedoRequest,
    backendUndoStackSize: Int,
    backendRedoStackSize: Int
  ): Boolean {
    val index = getIndex(fileId, frontendRequest)
    // Files not listed in the request have no frontend sizes to compare, so they count as
    // matching.
    if (index == -1) {
      return true
    }
    if (backendUndoStackSize != frontendRequest.undoStackSizes[index]) {
      return false
    }

    return backendRedoStackSize == frontendRequest.redoStackSizes[index]
  }

  /**
   * Slot 0 of the frontend size arrays belongs to the editor as a whole, and file entries follow
   * it. For example, with fileIds [A, B], file B maps to index 2.
   */
  private fun getIndex(fileId: RdFileId?, request: RdUndoRedoRequest): Int {
    var index = 0
    if (fileId != null) {
      index = request.fileIds.indexOf(fileId)
      if (index == -1) return index else index += 1
    }
    return index
  }
}
