/*
 * Provides a project view pane whose identity, icon, popup actions and drag-and-drop switch all
 * come from the binding's model. Its tree shows a ThinClientTreeModel through an AsyncTreeModel
 * wrapper: traversal and selection go through the wrapper, while invalidation and refreshes go to
 * the underlying model. createComponent builds the tree once, installs handlers and then publishes
 * it through treeProperty, which dispose clears. Selection first looks for a node by its id and,
 * if that fails and a file is given, falls back to the shared select-in target.
 */
package com.jetbrains.thinclient.projectView

import com.intellij.icons.AllIcons
import com.intellij.ide.dnd.DnDManager
import com.intellij.ide.projectView.impl.AbstractProjectViewPane
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.CommonShortcuts
import com.intellij.openapi.actionSystem.DataSink
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.util.ActionCallback
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.PopupHandler
import com.intellij.ui.ScrollPaneFactory
import com.intellij.ui.TreeUIHelper
import com.intellij.ui.tree.AsyncTreeModel
import com.intellij.ui.tree.RestoreSelectionListener
import com.intellij.ui.tree.TreeVisitor
import com.intellij.util.OpenSourceUtil
import com.intellij.util.application
import com.intellij.util.ui.tree.TreeUtil
import com.jetbrains.rd.ui.icons.fromModel
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.thinclient.projectView.dnd.ThinClientDnDSource
import com.jetbrains.thinclient.projectView.dnd.ThinClientDnDTarget
import com.jetbrains.thinclient.projectView.nodes.ThinClientProjectViewNode
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.Promises
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.JTree
import javax.swing.SwingUtilities
import javax.swing.ToolTipManager
import javax.swing.tree.TreePath

class ThinClientProjectViewPane
  (val binding: ThinClientProjectViewPaneBinding)
  : AbstractProjectViewPane(binding.project), AbstractProjectViewPane.ProjectViewPaneWithAsyncSelect {
  // Invalidation and refreshes act on this model, while the async wrapper below is what the tree
  // displays and what visitors walk.
  private val myTreeModel = ThinClientTreeModel(binding)
  private val myAsyncTreeModel = AsyncTreeModel(myTreeModel, true, this)
  // Created on the first createComponent call and reused afterwards.
  private var myPanel: JComponent? = null

  val model: ThinClientTreeModel get() = myTreeModel

  override fun getId(): String = binding.model.id
  override fun getWeight(): Int = binding.model.weight
  override fun getTitle(): String = binding.model.name

  // Falls back to the default project tool window icon both when the model has no icon and when
  // its icon model cannot be converted.
  override fun getIcon(): Icon {
    val iconModel = binding.model.icon ?: return AllIcons.Toolwindows.ToolWindowProject
    return iconModel.fromModel() ?: AllIcons.Toolwindows.ToolWindowProject
  }

  // Each of these view options is reported as unsupported for this pane.
  override fun supportsManualOrder(): Boolean = false
  override fun supportsAbbreviatePackageNames(): Boolean = false
  override fun supportsCompactDirectories(): Boolean = false
  override fun supportsFlattenModules(): Boolean = false
  override fun supportsHideEmptyMiddlePackages(): Boolean = false
  override fun supportsShowExcludedFiles(): Boolean = false
  override fun supportsShowLibraryContents(): Boolean = false
  override fun supportsShowModules(): Boolean = false
  override fun supportsFoldersAlwaysOnTop(): Boolean = false
  override fun supportsSortByType(): Boolean = false
  override fun supportsSortByTime(): Boolean = false

  override fun createComponent(): JComponent {
    // The tree and its handlers are set up only on the first call, so repeated calls do not
    // install listeners or shortcuts twice.
    if (myTree == null) {
      myTree = ThinClientProjectViewTree(myProject, myAsyncTreeModel)
      myTree.setName(id + "tree")
      myTree.isRootVisible = false
      // With the root hidden, root handles let the top-level nodes still be expanded and
      // collapsed.
      myTree.showsRootHandles = true
      TreeUtil.installActions(myTree)
      ToolTipManager.sharedInstance().registerComponent(myTree)

      object : ThinClientClipboardSynchronizer(myTree) {

      }.installOn(myTree)

      initTreeHandlers()
      enableDnD()
      TreeUIHelper.getInstance().installTreeSpeedSearch(myTree)
      // Published only after every handler above is installed, so anyone observing the property
      // gets a fully configured tree.
      treeProperty.set(myTree)

      myTree.addMouseListener(object : MouseAdapter() {
        // Middle click selects the node under the cursor
        override fun mouseReleased(e: MouseEvent) {
          // getClosestPathForLocation returns the nearest row even when the click falls below the
          // last row, and null only when the tree has no rows.
          if (!SwingUtilities.isMiddleMouseButton(e)) return
          val tree = e.source as? JTree ?: return
          val path = tree.getClosestPathForLocation(e.x, e.y) ?: return
          TreeUtil.selectPath(tree, path)
        }
      })

      myTree.addTreeSelectionListener(RestoreSelectionListener())
      PopupHandler.installPopupMenu(getTree(), binding.model.popupActionGroup, "popup")
    }

    // The first call wraps the tree in a scroll pane; later calls keep that panel and only refresh
    // its look-and-feel.
    if (myPanel == null) {
      myPanel = ScrollPaneFactory.createScrollPane(myTree)
    }
    else {
      SwingUtilities.updateComponentTreeUI(myPanel)
    }

    return myPanel!!
  }

  override fun dispose() {
    // Cleared before the base disposal so observers stop using the tree.
    treeProperty.set(null)
    super.dispose()
  }

  private fun initTreeHandlers() {
    // Escape clears every cut mark and reloads the whole tree so nodes lose their cut look; it is
    // enabled only while something is marked as cut.
    object : DumbAwareAction() {
      /**
       * update reads the cut marker, so it is run on the EDT.
       */
      override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT
      override fun actionPerformed(e: AnActionEvent) {
        ThinClientCopyPasteProvider.cutMarker.clear()
        updateFromRoot()
      }

      override fun update(e: AnActionEvent) {
        e.presentation.isEnabled = ThinClientCopyPasteProvider.cutMarker.any()
      }
    }.registerCustomShortcutSet(CommonShortcuts.ESCAPE, getTree())

    val enterHandler = object : DumbAwareAction() {
      override fun actionPerformed(e: AnActionEvent) {
        // Enter opens the sources for the current selection and requests focus for them.
        OpenSourceUtil.openSourcesFrom(e.dataContext, true)
      }
    }
    enterHandler.registerCustomShortcutSet(CommonShortcuts.ENTER, getTree())
  }

  override fun uiDataSnapshot(sink: DataSink) {
    super.uiDataSnapshot(sink)
    // One provider object serves delete, copy, cut and paste.
    sink[PlatformDataKeys.DELETE_ELEMENT_PROVIDER] = ThinClientCopyPasteProvider
    sink[PlatformDataKeys.COPY_PROVIDER] = ThinClientCopyPasteProvider
    sink[PlatformDataKeys.CUT_PROVIDER] = ThinClientCopyPasteProvider
    sink[PlatformDataKeys.PASTE_PROVIDER] = ThinClientCopyPasteProvider

    val nodes = selectedNodes
    val files = selectedVirtualFiles

    // SELECTED_ITEM and VIRTUAL_FILE are set only for a single selection or a single file, and
    // null otherwise; the file array is null rather than empty when no file is selected.
    sink[PlatformCoreDataKeys.SELECTED_ITEM] = nodes.singleOrNull()
    sink[PlatformCoreDataKeys.SELECTED_ITEMS] = nodes
    sink[CommonDataKeys.VIRTUAL_FILE] = files.singleOrNull()
    sink[CommonDataKeys.VIRTUAL_FILE_ARRAY] = files.ifEmpty { null }
  }

  protected override fun enableDnD() {
    // Drag and drop needs a non-headless application, the model's flag and the registry switch;
    // any failing check leaves the tree without it.
    if (application.isHeadlessEnvironment) return
    if (!binding.model.dndEnabled) return
    if (!Registry.`is`("dnd.enabled")) return

    val target = ThinClientDnDTarget(this)
    val source = ThinClientDnDSource(this)
    with (DnDManager.getInstance()) {
      registerSource(source, myTree)
      registerTarget(target, myTree)
    }
  }

  override fun createSelectInTarget(): ThinClientProjectViewSelectInTarget = selectInTarget

  override fun updateFromRoot(restoreExpandedPaths: Boolean): ActionCallback {
    // Delegates to the parameterless variant, which saves and restores expanded paths in every
    // case.
    return updateFromRoot()
  }

  /**
   * Update the whole tree from the root.
   */
  fun updateFromRoot(): ActionCallback =
    if (myTree == null) ActionCallback.REJECTED
    else {
      // Invalidating the model reloads the nodes, so expansion is saved before and restored after
      // it.
      saveExpandedPaths()
      myTreeModel.invalidate()
      restoreExpandedPaths()
      ActionCallback.DONE
    }

  /** Refresh the presentations of all already loaded nodes of the tree. */
  fun updatePresentationsFromRoot() {
    // Does nothing until createComponent has built the tree.
    if (myTree == null) return

    myTreeModel.runOrInvokeLater {
      val list = mutableListOf<TreePath>()
      // With loading disabled only already loaded nodes are visited; every path is collected, then
      // refreshed once the walk completes, with structure off so only presentations change.
      myAsyncTreeModel.accept({
        list += it
        TreeVisitor.Action.CONTINUE
      }, false).onSuccess {
        myTreeModel.refresh(list, false)
      }
    }
  }

  /** Reload the node found by the visitor. */
  fun refresh(visitor: TreeVisitor, allowLoading: Boolean, structure: Boolean) {
    myTreeModel.runOrInvokeLater {
      myAsyncTreeModel.accept(visitor, allowLoading)
        .onSuccess {
          // A null result means the visitor found no node, so nothing is reloaded.
          if (it == null) return@onSuccess
          myTreeModel.refresh(listOf(it), structure)
        }
    }
  }

  override fun select(element: Any?, file: VirtualFile?, requestFocus: Boolean) {
    selectCB(element, file, requestFocus)
  }

  override fun selectCB(element: Any?, file: VirtualFile?, requestFocus: Boolean): ActionCallback {
    val callback = ActionCallback()

    val node = element as? ThinClientProjectViewNode
    // An element that is not a thin client node, or one with no id, gets a cancelled promise, so
    // the error branch below decides the result.
    val promise = if (node?.id != null) select(node.id!!, requestFocus) else Promises.cancelledPromise()

    promise
      .onSuccess { callback.setDone() }
      .onError {
        // Without a file there is no fallback, so the callback is rejected.
        if (file == null) {
          callback.setRejected()
          return@onError
        }
        // The file fallback completes the callback with whatever the select-in target reports.
        selectInTarget.selectIn(myProject, file, requestFocus)
          .onSuccess { callback.setDone() }
          .onError { callback.setRejected() }
      }

    return callback
  }

  fun select(id: Int, requestFocus: Boolean): Promise<TreePath?> {
    // The visitor looks for the node with this id using the binding's model.
    return select(ThinClientTreeVisitor(binding.model, id), requestFocus)
  }

  fun select(visitor: TreeVisitor, requestFocus: Boolean): Promise<TreePath?> {
    // Expands the ancestors, loading them as needed, then selects the found path; a null path
    // leaves the selection unchanged.
    return TreeUtil.promiseMakeVisible(getTree(), visitor).onSuccess { path ->
      if (path == null) return@onSuccess
      TreeUtil.selectPath(getTree(), path)
      if (requestFocus) tree.requestFocus()
    }
  }

  private val selectedNodes: Array<AbstractTreeNode<*>>
    get() = super.getSelectedNodes(AbstractTreeNode::class.java).toTypedArray()

  // Only thin client nodes that have a virtual file contribute, so this array can be shorter than
  // the selected nodes.
  private val selectedVirtualFiles: Array<out VirtualFile>
    get() =
      selectedNodes.mapNotNull {
        (it as? ThinClientProjectViewNode)?.virtualFile
      }.toTypedArray()

  // One instance is shared: createSelectInTarget returns it, and selectCB uses it as the file
  // fallback.
  val selectInTarget = ThinClientProjectViewSelectInTarget(this)

  // Holds the tree after createComponent and null before it and after dispose.
  val treeProperty = Property<JTree?>(null)
}
