package com.jetbrains.rdserver.psi.codeStyle

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileCustomDataProvider
import com.intellij.psi.codeStyle.CodeStyleSettings
import com.intellij.psi.codeStyle.CodeStyleSettingsListener
import com.intellij.psi.codeStyle.CommonCodeStyleSettings
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream

/**
 * Streams a file's indent options to the clients: the options now, and again each time the project's code style
 * changes for all files or for this one. Each value is the options written as
 * indent size, continuation indent size, tab size (ints), use tab character, smart tabs (booleans).
 */
class IndentOptionsVirtualFileCustomDataProvider : VirtualFileCustomDataProvider<ByteArray> {
  override val id: String get() = "indentOptions"

  override fun getValues(project: Project, virtualFile: VirtualFile): Flow<ByteArray> {
    val settingsChanges = callbackFlow<CodeStyleSettings?> {
      // The initial null is sent here, before subscribing, so the first value is the options as
      // they stand.
      val listener = CodeStyleSettingsListenerFactory(project, virtualFile)(this)
      // A connection of its own, so that it can be dropped when this collector goes away.
      val connection = project.messageBus.connect()
      connection.subscribe(CodeStyleSettingsListener.TOPIC, listener)
      // Keeps the flow open until it is cancelled, then disconnects so the listener does not
      // outlive the collector.
      awaitClose { connection.disconnect() }
    }
    return IndentOptionsBytesFlow(settingsChanges, virtualFile, project)
  }

  companion object {
    /**
     * The output is big-endian, 14 bytes. For example, sizes 4, 8, 4 with both flags off give
     * 00000004 00000008 00000004 00 00.
     */
    fun serialize(options: CommonCodeStyleSettings.IndentOptions): ByteArray {
      val bytes = ByteArrayOutputStream()
      DataOutputStream(bytes).use {
        it.writeInt(options.INDENT_SIZE)
        it.writeInt(options.CONTINUATION_INDENT_SIZE)
        it.writeInt(options.TAB_SIZE)
        it.writeBoolean(options.USE_TAB_CHARACTER)
        it.writeBoolean(options.SMART_TABS)
      }
      return bytes.toByteArray()
    }
  }
}
