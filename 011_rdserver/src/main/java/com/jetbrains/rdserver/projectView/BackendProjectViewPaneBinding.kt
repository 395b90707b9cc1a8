package com.jetbrains.rdserver.projectView

import com.intellij.ide.FileSelectInContext
import com.intellij.ide.impl.ProjectViewSelectInTarget
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.util.messages.Topic
import com.jetbrains.codeWithMe.model.RdProjectViewNavigation
import com.jetbrains.rd.ide.model.RdFileId
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import java.nio.file.Path

/**
 * The backend side of a client's project view pane: the project's files as a tree whose nodes the client names by id.
 * The client expands nodes (by id, by path or by the id of a file), asks to open what a node stands for and to select
 * a file; each selection is told on the project's [TOPIC].
 */
class BackendProjectViewPaneBinding(val project: Project, private val lifetime: Lifetime) {
  /**
   * Called synchronously on the project's message bus each time a node is selected.
   */
  fun interface Listener {
    fun onModelSelectionChanged(binding: BackendProjectViewPaneBinding, node: AbstractTreeNode<*>)
  }

  /** A file or folder of the project; opening a file opens its document. */
  inner class FileNode(file: VirtualFile) : AbstractTreeNode<VirtualFile>(project, file) {
    /**
     * Ids come from the map's size in creation order, so the root is 0. Ids stay unique only while
     * nodes are never removed.
     */
    val id: Int = nodes.size.also { nodes[it] = this }

    /**
     * Children are made once, on first use, sorted by name. Each one registers itself, and so gets
     * its id, only then.
     */
    private val childNodes: List<FileNode> by lazy {
      value.children.sortedBy { it.name }.map { FileNode(it).also { child -> child.parent = this } }
    }

    override fun getChildren(): List<FileNode> = childNodes

    override fun canNavigate(): Boolean = !value.isDirectory

    override fun navigate(requestFocus: Boolean) {
      if (canNavigate()) FileDocumentManager.getInstance().getDocument(value)
    }
  }

  /**
   * This must stay above root: the root's FileNode registers here while root is initialized.
   */
  private val nodes = HashMap<Int, FileNode>()
  /**
   * Needs a project with a base path on the local file system; otherwise construction throws.
   */
  val root: FileNode = FileNode(LocalFileSystem.getInstance().findFileByNioFile(Path.of(project.basePath!!))!!)
  val expanded: MutableSet<Int> = HashSet()
  var selected: AbstractTreeNode<*>? = null
    private set

  private val selectInTarget = object : ProjectViewSelectInTarget() {
    override suspend fun select(file: VirtualFile, requestFocus: Boolean) {
      // A file outside the project gets -1, which has no node, so nothing is selected.
      val node = nodes[expandByPathSuspending(file.path)] ?: return
      selectSuspending(node)
    }
  }

  fun node(id: Int): FileNode? = nodes[id]

  fun publisher(): Listener = project.messageBus.syncPublisher(TOPIC)

  suspend fun expandByIdSuspending(id: Int) {
    val node = nodes[id] ?: return
    // Reading children is what creates the child nodes and ids. A node already expanded is
    // skipped.
    if (expanded.add(id)) node.children
  }

  /** Expands the folders down to the file of this id (see VirtualFileWithId); its node id, or -1 where no file has it or it is not in the project. */
  suspend fun expandByIdSuspending(fileId: RdFileId): Int =
    VirtualFileManager.getInstance().findFileById(fileId.id)?.let { expandByPathSuspending(it.path) } ?: -1

  /** Expands the folders down to the file of this path; its node id, or -1 where it is not in the project. */
  suspend fun expandByPathSuspending(path: String): Int {
    // This walks from the root one folder at a time. For root /p and path /p/a/b.txt it expands
    // /p, takes /p/a, expands it, then stops at /p/a/b.txt.
    var node: FileNode = root
    while (node.value.path != path) {
      // The slash keeps /p from matching /pq. trimEnd keeps a root ending in / from doubling it.
      if (!path.startsWith(node.value.path.trimEnd('/') + "/")) return -1
      expandByIdSuspending(node.id)
      // The child must be the path itself or a folder above it, again slash-bounded, so a sibling
      // sharing a prefix is not taken.
      node = nodes.values.firstOrNull { it.parent == node && (path == it.value.path || path.startsWith(it.value.path + "/")) } ?: return -1
    }
    return node.id
  }

  /**
   * These run in the lifetime's scope and stop with it. The async ones yield the node id, or -1.
   */
  fun expand(id: Int) = lifetime.coroutineScope.launch(block = ExpandByIdBlock(this, id))

  fun expandByPath(path: String) = lifetime.coroutineScope.async(block = ExpandByPathBlock(this, path))

  fun expandByFileId(fileId: RdFileId) = lifetime.coroutineScope.async(block = ExpandByFileIdBlock(this, fileId))

  fun navigate(request: RdProjectViewNavigation) = lifetime.coroutineScope.launch(block = NavigateBlock(this, request))

  suspend fun navigateSuspending(request: RdProjectViewNavigation) {
    // A request naming an unknown node id does nothing.
    val node = nodes[request.nodeId] ?: return
    NavigateToNodeBlock(node, request)(lifetime.coroutineScope)
  }

  suspend fun selectFromFrontend(file: VirtualFile, requestFocus: Boolean) =
    SelectInTargetBlock(selectInTarget, FileSelectInContext(project, file), requestFocus)(lifetime.coroutineScope)

  suspend fun selectSuspending(node: AbstractTreeNode<*>) {
    // Set before listeners are told, so a listener reading selected sees the new node.
    selected = node
    PublishSelectionBlock(this, node)(lifetime.coroutineScope)
  }

  companion object {
    @JvmField
    val TOPIC: Topic<Listener> = Topic("BackendProjectViewPaneBinding", Listener::class.java)
  }
}
