/*
 * Checks that the indent options provider emits a file's indent options at once, and again after
 * code style changes announced for all files and for that file. Each value is a byte array that
 * starts with the indent size as an int. The expected sizes are 4, 4 and then 2.
 */
package com.jetbrains.rdserver.psi.codeStyle

import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFileCustomDataProvider
import com.intellij.psi.codeStyle.CodeStyleSettingsManager
import com.intellij.testFramework.PluginTestUtil
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.nio.file.Files
import java.nio.file.Path

class IndentOptionsProviderTest {
  @Test
  fun clientsGetTheIndentOptionsOfAFileAgainWhenTheCodeStyleChangesForIt(@TempDir folder: Path): Unit = runBlocking {
    PluginTestUtil.startApplication()
    val project = PluginTestUtil.openProject(folder)
    val file = LocalFileSystem.getInstance().findFileByNioFile(Files.writeString(folder.resolve("a.txt"), "text"))!!
    val other = LocalFileSystem.getInstance().findFileByNioFile(Files.writeString(folder.resolve("b.txt"), "text"))!!
    val provider = VirtualFileCustomDataProvider.EP_NAME.extensionList.filterIsInstance<IndentOptionsVirtualFileCustomDataProvider>().single()
    val manager = CodeStyleSettingsManager.getInstance(project)

    // Collects in the background until three values have arrived.
    val values = async { provider.getValues(project, file).take(3).toList() }
    // Yielding lets the collector start and emit its first value before any change is announced.
    repeat(10) { yield() }
    // A null file stands for every file, so the collector gets a second value, still 4.
    manager.notifyCodeStyleSettingsChanged(null)
    repeat(10) { yield() }
    // The size is changed before the next notifications, so the value sent for this file reads 2.
    manager.mainProjectCodeStyle.OTHER_INDENT_OPTIONS.INDENT_SIZE = 2
    manager.notifyCodeStyleSettingsChanged(other)
    manager.notifyCodeStyleSettingsChanged(file)

    // the options now (the file has a PSI file since binary and unknown files get one), after the change for all files, after the one for it
    assertEquals(listOf(4, 4, 2), values.await().map { DataInputStream(ByteArrayInputStream(it)).readInt() })
  }
}
