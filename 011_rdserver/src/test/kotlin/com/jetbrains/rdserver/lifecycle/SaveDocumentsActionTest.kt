/*
 * Checks that the save action writes a changed document to its file on disk and marks the document
 * as saved.
 */
package com.jetbrains.rdserver.lifecycle

import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.testFramework.PluginTestUtil
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class SaveDocumentsActionTest {
  @Test
  fun changedDocumentsAreWrittenToTheirFiles(@TempDir folder: Path): Unit = runBlocking {
    PluginTestUtil.startApplication()
    val path = Files.writeString(folder.resolve("a.txt"), "old")
    // The file is written before its VirtualFile is looked up, so the document starts with "old".
    val document = FileDocumentManager.getInstance().getDocument(LocalFileSystem.getInstance().findFileByNioFile(path)!!)
    // Changing the text only in memory leaves the document unsaved until the action runs.
    document.setText("new")
    SaveDocumentsAction().run()
    assertEquals("new", Files.readString(path))
    assertFalse(FileDocumentManager.getInstance().isDocumentUnsaved(document))
  }
}
