/*
 * Checks the backend project view pane binding. Expanding by path or by file id opens the folders
 * down to the file and returns the file node's id, while a path outside the project gives -1.
 * Selecting a file on the client's behalf selects its node and publishes that node on the
 * binding's topic.
 */
package com.jetbrains.rdserver.projectView

import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFileWithId
import com.intellij.testFramework.PluginTestUtil
import com.jetbrains.rd.ide.model.RdFileId
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class ProjectViewBindingTest {
  @Test
  fun clientExpandsSelectsAndNamesNodesOfTheProjectTree(@TempDir folder: Path): Unit = runBlocking {
    PluginTestUtil.startApplication()
    // The file lies two folders below the project folder, in src and then pkg.
    val file = Files.writeString(Files.createDirectories(folder.resolve("src/pkg")).resolve("a.txt"), "text")
    val project = PluginTestUtil.openProject(folder)
    val lifetime = LifetimeDefinition()
    val binding = BackendProjectViewPaneBinding(project, lifetime)
    val selections = mutableListOf<AbstractTreeNode<*>>()
    // Records each node published on the binding's TOPIC.
    project.messageBus.connect().subscribe(BackendProjectViewPaneBinding.TOPIC, BackendProjectViewPaneBinding.Listener { _, node -> selections += node })

    // toRealPath resolves any links in the temporary folder's path, and backslashes become forward
    // slashes before the path is handed to expandByPath.
    val path = file.toRealPath().toString().replace('\\', '/')
    val id = binding.expandByPath(path).await()
    assertEquals("a.txt", binding.node(id)!!.value.name)
    assertEquals(3, binding.expanded.size, "the project folder, src and pkg")
    // The project folder's parent lies outside the project, so no node is found.
    assertEquals(-1, binding.expandByPath(folder.parent.toString()).await())
    val fileId = RdFileId((LocalFileSystem.getInstance().findFileByNioFile(file) as VirtualFileWithId).id)
    // A second pane over the same project gives the same id for the file.
    assertEquals(id, BackendProjectViewPaneBinding(project, lifetime).expandByFileId(fileId).await(), "a new pane expands down to the file")

    binding.selectFromFrontend(LocalFileSystem.getInstance().findFileByNioFile(file)!!, true)
    assertEquals(listOf(binding.node(id)), selections)
    assertTrue(binding.selected === binding.node(id))
    lifetime.terminate()
  }
}
