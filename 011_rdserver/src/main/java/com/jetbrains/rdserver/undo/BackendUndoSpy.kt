/*
 * Forwards the platform's undo command lifecycle to every remote client session as patch items.
 * Each callback first checks that the event belongs to this spy's project. commandStarted opens a
 * new change session per remote client on the EDT and pushes a start descriptor.
 * undoableActionAdded pushes action updates only into sessions whose engine already has a current
 * session. commandFinished pushes an update and a finish item, then closes the session, so each
 * command is expected to run start, any number of updates, then finish. Labels and session names
 * come from decryptString, which decodes companion table entries on first use and caches them.
 */
package com.jetbrains.rdserver.undo

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.EDT
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.command.UndoConfirmationPolicy
import com.intellij.openapi.command.impl.UndoSpy
import com.intellij.openapi.command.impl.UndoableActionType
import com.intellij.openapi.command.undo.DocumentReference
import com.intellij.openapi.command.undo.UndoManager
import com.intellij.openapi.command.undo.UndoableAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.actionSystem.DocCommandGroupId
import com.intellij.openapi.editor.actions.EditorActionUtil
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.Project
import com.intellij.util.application
import com.jetbrains.rd.ide.model.RdCmdGroupId
import com.jetbrains.rd.ide.model.RdCmdItem
import com.jetbrains.rd.ide.model.RdDelGroupId
import com.jetbrains.rd.ide.model.RdDocGroupId
import com.jetbrains.rd.ide.model.RdEdtGroupId
import com.jetbrains.rd.ide.model.RdFileId
import com.jetbrains.rd.ide.model.RdIntGroupId
import com.jetbrains.rd.ide.model.RdPatchCmdDescriptorFinish
import com.jetbrains.rd.ide.model.RdPatchCmdDescriptorStart
import com.jetbrains.rd.ide.model.RdPatchCmdDescriptorUpdate
import com.jetbrains.rd.ide.model.RdPatchItem
import com.jetbrains.rd.ide.model.RdPatchUndoableActionUpdate
import com.jetbrains.rd.ide.model.RdStringGroupId
import com.jetbrains.rd.ide.model.RdTrnspGroupId
import com.jetbrains.rd.ide.model.RdUndoGroupId
import com.jetbrains.rd.ide.requests.RdPatchEngine
import com.jetbrains.rd.platform.getOrCreateRdProjectId
import com.jetbrains.rdserver.editors.BackendEditorHost
import com.jetbrains.rdserver.requests.BackendPatchEngineHost
import com.jetbrains.rdserver.requests.getEngine
import com.jetbrains.rdserver.vfs.bind

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.jetbrains.annotations.ApiStatus

/**
 * One instance serves one project; every callback compares the project it receives with this one
 * and ignores events from any other.
 */
@ApiStatus.Experimental
class BackendUndoSpy(
  private val project: Project
) : UndoSpy {

  override fun commandStarted(
    project: Project?,
    undoConfirmationPolicy: UndoConfirmationPolicy,
  ) {
    if (this.project != project || isUndoRedoBackendFirstInProgress()) {
      return
    }
    // A null command name becomes an empty string here, so the label never gets the literal text
    // "null" that plain concatenation of a nullable would produce, as happens with the name in
    // commandFinished.
    val name = CommandProcessor.getInstance().getCurrentCommandName() ?: ""
    // withStartSession launches UNDISPATCHED, so startNewSession and this block run at once on the
    // calling thread when it is already the EDT, keeping the start item ahead of later updates.
    this.withStartSession(decryptString(-1415054200, 1415062239, -1415060236) + name) { session ->
      val projectId = getOrCreateRdProjectId(project)
      val descriptor = RdPatchCmdDescriptorStart(
        decryptString(201790479, -201793675, 201788539) + name,
        if (CommandProcessor.getInstance().isUndoTransparentActionInProgress)
          RdTrnspGroupId() else null,
        projectId
      )
      pushChange(session, RdCmdItem(descriptor))
    }
  }

  override fun undoableActionAdded(project: Project?, action: UndoableAction, type: UndoableActionType) {
    if (this.project != project || isUndoRedoBackendFirstInProgress()) {
      return
    }

    // Runs only for remote sessions whose engine already has a current session, so actions outside
    // a started command are dropped for that client.
    this.withSession { session ->
      val affectedDocuments = action.affectedDocuments
        ?.mapNotNull { getFileId(session, it!!) }?.toList()

      // If the action names documents but none maps to a file id, or the list was empty, nothing
      // is pushed; a null list is forwarded as null to mean no document list.
      if (affectedDocuments != null && affectedDocuments.isEmpty()) {
        return@withSession
      }

      // The action type is sent as its toString text, so the receiver matches on that string.
      val descriptor = RdPatchUndoableActionUpdate(
        type.toString(),
        affectedDocuments,
        action.isGlobal,
        getOrCreateRdProjectId(project)
      )
      pushChange(session, RdCmdItem(descriptor))
    }
  }

  override fun commandFinished(
    project: Project?,
    commandName: String?,
    commandGroupId: Any?,
    isTransparent: Boolean,
  ) {
    if (this.project != project || isUndoRedoBackendFirstInProgress()) {
      return
    }

    // This nullable name is concatenated as is into the close-session name, so a null shows up as
    // the text "null".
    val name = CommandProcessor.getInstance().getCurrentCommandName()
    // withCloseSession runs this block before closing, so both items land in the session that is
    // about to be closed.
    this.withCloseSession(decryptString(1240988861, -1240962750, 1240982726) + name) { session ->
      val descriptor = RdPatchCmdDescriptorUpdate(
        decryptString(176267944, 176291623, 176274138) + commandName,
        getGroupId(session, commandGroupId, isTransparent),
        getOrCreateRdProjectId(project)
      )
      pushChange(session, RdCmdItem(descriptor))
      // The finish item must follow the update that carries the final name and group id.
      val finish = RdPatchCmdDescriptorFinish(getOrCreateRdProjectId(project))
      pushChange(session, RdCmdItem(finish))
    }
  }

  override fun undoRedoPerformed(project: Project?, editor: FileEditor?, isUndo: Boolean) {
    if (this.project != project || !isBackendFirstUndoSupported() || undoManager().isFrontendRequestProcessing) {
      return
    }

    // A non-text editor yields no text control id; a null editor is allowed and leads to a null id
    // in the undo group.
    val textEditor = editor as? TextEditor

    val textControlId = textEditor?.editor?.let { BackendEditorHost.getTextControlId(it) }
    // A given editor without a text control id stops here, so undo or redo from an unregistered
    // editor is not forwarded.
    if (editor != null && textControlId == null) {
      return
    }

    val rdProjectId = getOrCreateRdProjectId(project)
    // Start and finish are pushed back to back, forming a command with only an undo group id, and
    // the following close ends that session.
    withStartSession(decryptString(814831998, 814827994, 814825734)) { session ->
      val changes = ""
      val descriptor = RdPatchCmdDescriptorStart(changes, RdUndoGroupId(textControlId, isUndo), rdProjectId)
      pushChange(session, RdCmdItem(descriptor))
      pushChange(session, RdCmdItem(RdPatchCmdDescriptorFinish(rdProjectId)))
    }
    withCloseSession(decryptString(814831999, 814841121, 814825734)) {
    }
  }

  override fun commandMergerFlushed(project: Project?) {
  }

  private fun getFileId(session: ClientAppSession, docRef: DocumentReference): RdFileId? {
    return this.undoManager().getFileId(session, docRef)
  }

  /**
   * Checks run in a fixed order: transparency wins over any group id, then the two editor group
   * constants by identity, then the value's type. For example, a non-transparent "foo" gives
   * RdStringGroupId("foo"), 7 gives RdIntGroupId(7), and any other type gives null.
   */
  private fun getGroupId(session: ClientAppSession, commandGroupId: Any?, isTransparent: Boolean): RdCmdGroupId? {
    if (isTransparent) {
      return RdTrnspGroupId()
    }

    if (commandGroupId === EditorActionUtil.EDIT_COMMAND_GROUP) {
      return RdEdtGroupId()
    }

    if (commandGroupId === EditorActionUtil.DELETE_COMMAND_GROUP) {
      return RdDelGroupId()
    }

    if (commandGroupId is DocCommandGroupId) {
      return null
    } else if (commandGroupId is String) {
      return RdStringGroupId(commandGroupId)
    } else if (commandGroupId is Int) {
      return RdIntGroupId(commandGroupId)
    }

    return if (commandGroupId is Document) {
      getDocumentGroupId(session, commandGroupId)
    } else null
  }

  /**
   * A document with no backing file, or a file that cannot be bound to this session, gives no
   * group id.
   */
  private fun getDocumentGroupId(session: ClientAppSession, document: Document): RdDocGroupId? {
    val file = FileDocumentManager.getInstance().getFile(document)
    if (file == null) {
      return null
    }

    val fileId = file.bind(session)
    return fileId?.let { RdDocGroupId(it) }
  }

  private fun withStartSession(name: String, block: (ClientAppSession) -> Unit) {
    // Passing true makes the block run for every remote session, whatever its engine state,
    // because this call opens the session.
    withSession(true) { session ->
      val clientId = session.clientId
      val sessionName = decryptString(-43609873, -43600245, -43612001) + name +
                        decryptString(-43609874, 43595728, -43612001) + clientId
      BackendPatchEngineHost.getInstance(session).scope.launch(
        Dispatchers.EDT + ClientId.coroutineContext(),
        CoroutineStart.UNDISPATCHED
      ) {
        getEngine(session).currentChangeScope.startNewSession(sessionName)
        block(session)
      }
    }
  }

  /**
   * Unlike the start variant, this runs only in sessions that already have a current session, so a
   * close without a matching start does nothing.
   */
  private fun withCloseSession(name: String, block: (ClientAppSession) -> Unit) {
    withSession { session ->
      block(session)

      val clientId = session.clientId
      getEngine(session).closeCurrentSession(
        decryptString(1215315978, -1215308009, 1215322212) + name +
        decryptString(1215315979, 1215324734, 1215322212) + clientId
      )
    }
  }

  /**
   * Iterates remote sessions of the whole application, not only this project's; the engine cast
   * throws ClassCastException if the engine is not an RdPatchEngine.
   */
  private fun withSession(isStart: Boolean = false, block: (ClientAppSession) -> Unit) {
    ClientSessionsUtil.forEachSession(application, ClientKind.REMOTE) { session ->
      if (isStart) {
        block(session)
      } else {
        val engine = getEngine(session)
        if ((engine as RdPatchEngine).currentSession != null) {
          block(session)
        }
      }
    }
  }

  /**
   * Items go into the engine's current change scope, so their order in the session follows the
   * call order.
   */
  private fun pushChange(session: ClientAppSession, step: RdPatchItem) {
    getEngine(session).currentChangeScope.pushChange(step)
  }

  private fun isBackendFirstUndoSupported(): Boolean {
    return false
  }

  /**
   * The cast throws if the project's undo manager is not a BackendUndoManager.
   */
  private fun undoManager(): BackendUndoManager {
    return UndoManager.getInstance(this.project) as BackendUndoManager
  }

  /**
   * Returns false whenever backend-first undo is reported unsupported; otherwise it returns true
   * while the backend undo manager is running an undo or a redo.
   */
  private fun isUndoRedoBackendFirstInProgress(): Boolean {
    val isBackendFirstReadyToBeUsed = this.isBackendFirstUndoSupported()
    if (!isBackendFirstReadyToBeUsed) {
      return false
    }

    return when {
      this.undoManager().isUndoInProgress -> true
      this.undoManager().isRedoInProgress -> true
      else -> false
    }
  }

  companion object {
    // Per-position keys used when unpacking the encoded string table
    private val CHUNK_KEYS = intArrayOf(75, 124, 61, 31, 50, 125, 90)

    // Start keys for decoding a string, selected by its first character
    private val CHAR_KEYS = intArrayOf(
      1, 60, 101, 171, 245, 82, 90, 104, 192, 92, 113, 225, 69, 146, 178, 233,
      45, 32, 249, 102, 143, 31, 112, 93, 183, 218, 200, 54, 61, 33, 206, 152,
      78, 71, 201, 81, 42, 175, 173, 21, 226, 214, 137, 39, 62, 52, 120, 15,
      227, 47, 219, 133, 239, 134, 121, 162, 126, 213, 196, 191, 66, 109, 108, 194,
      87, 197, 8, 13, 24, 56, 244, 211, 228, 166, 72, 29, 179, 119, 221, 76,
      234, 53, 254, 246, 135, 181, 222, 251, 46, 123, 243, 189, 184, 230, 190, 155,
      128, 242, 195, 50, 17, 127, 118, 75, 43, 12, 55, 73, 40, 136, 68, 231,
      158, 180, 105, 85, 91, 204, 117, 97, 58, 83, 253, 115, 141, 167, 169, 252,
      67, 186, 232, 10, 203, 153, 216, 114, 165, 110, 140, 145, 18, 224, 212, 34,
      170, 210, 74, 27, 84, 138, 160, 193, 163, 4, 223, 94, 111, 149, 129, 3,
      80, 159, 99, 130, 95, 88, 2, 174, 70, 144, 208, 98, 148, 198, 23, 116,
      64, 0, 131, 236, 106, 248, 139, 132, 220, 89, 103, 182, 30, 41, 151, 125,
      147, 25, 188, 6, 172, 238, 35, 100, 7, 235, 177, 14, 255, 49, 16, 250,
      77, 142, 176, 37, 209, 48, 164, 207, 20, 38, 154, 202, 9, 240, 19, 65,
      36, 51, 96, 247, 205, 5, 11, 215, 156, 86, 157, 217, 168, 44, 107, 79,
      28, 241, 124, 237, 161, 22, 150, 229, 122, 59, 57, 187, 199, 185, 63, 26
    )

    /**
     * Property initializers run in order, so this table is filled before BACKEND_COMMAND_PREFIX
     * calls decryptString.
     */
    private val encryptedStrings: Array<String?> = unpackStrings()
    /**
     * Cache with one slot per table entry; a slot stays null until decryptString first fills it.
     */
    private val decryptedStrings = arrayOfNulls<String>(20)

    /**
     * Decoded eagerly during companion initialization, unlike the other strings, which are decoded
     * on first use.
     */
    private val BACKEND_COMMAND_PREFIX: String = decryptString(-330644487, -330639874, -330638444)

    private fun unpackStrings(): Array<String?> {
      val strings = arrayOfNulls<String>(20)
      val count = unpackChunks("", 7, 35, strings, 0)
      unpackChunks("", 'P'.code, 102, strings, count)
      return strings
    }

    // Splits a packed string into length-prefixed chunks and unmasks each of them
    private fun unpackChunks(packed: String, firstLength: Int, mask: Int, into: Array<String?>, start: Int): Int {
      var count = start
      var offset = 0
      var length = firstLength
      while (true) {
        val chars = packed.substring(offset, offset + length).toCharArray()
        for (j in chars.indices) {
          // The per-position key cycles every seven characters and is combined with the chunk-wide
          // mask.
          chars[j] = (chars[j].code xor (mask xor CHUNK_KEYS[j % 7])).toChar()
        }
        into[count++] = String(chars).intern()
        offset += length
        if (offset >= packed.length) {
          return count
        }
        // The character after each chunk holds the next chunk's length as its code; a code of 12
        // means twelve characters follow.
        length = packed[offset].code
        offset++
      }
    }

    // Decodes a string from the table on first use and caches the result
    private fun decryptString(index: Int, seed: Int, key: Int): String {
      // Only the low 16 bits pick the slot, and the result must lie in 0..19 or the array access
      // throws; index 0x1870 with key 0 gives 0x1870 xor 0x187e = 14.
      val slot = (index xor key xor 0x187e) and 0xffff
      if (decryptedStrings[slot] == null) {
        val chars = encryptedStrings[slot]!!.toCharArray()
        // The start shift is looked up from the low byte of the first encoded character.
        val shift = CHAR_KEYS[chars[0].code and 0xff]
        val mixed = seed xor key
        // The even key is the low byte of seed xor key minus the shift, wrapped into 0..255; a
        // byte of 10 with shift 30 gives -20 + 256 = 236.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        // Even and odd positions use separate running keys; after each character its key is
        // rotated right by three bits within a byte and xored with the decoded code, so 1 becomes
        // 32 before the xor.
        for (j in chars.indices) {
          if (j % 2 == 0) {
            chars[j] = (chars[j].code xor evenKey).toChar()
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
          } else {
            chars[j] = (chars[j].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
          }
        }
        // Later calls that reach the same slot return this cached value, whatever seed and key
        // they pass.
        decryptedStrings[slot] = String(chars).intern()
      }
      return decryptedStrings[slot]!!
    }
  }
}
