/*
 * Builds a settings form for editing PHP include roots and the excluded folders under each root.
 * Every edit goes through a PhpIncludePathsModel, and repaint rebuilds the flat Swing list from
 * model.paths, so the list only mirrors the model. The toolbar's add, remove and exclude buttons,
 * the Enter key and a shortcut all lead into addIncludes, addExcludes, dropInclude or dropExclude.
 * The ConfigurableForm methods hand modified state, apply and reset to the model.
 */
package com.jetbrains.php.config.include.path

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CustomShortcutSet
import com.intellij.openapi.fileChooser.FileChooser
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.guessProjectDir
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.ui.SimpleColoredComponent
import com.intellij.ui.SimpleTextAttributes
import com.intellij.ui.ToolbarDecorator
import com.intellij.ui.TreeUIHelper
import com.intellij.ui.components.JBList
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.speedSearch.SpeedSearchUtil
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.util.ConfigurableForm
import java.awt.Component
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.nio.file.Path
import javax.swing.DefaultListModel
import javax.swing.JComponent
import javax.swing.JList
import javax.swing.ListCellRenderer
import javax.swing.ToolTipManager

class PhpIncludePathsView(private val project: Project) : ConfigurableForm {
  private val model = PhpIncludePathsModel(project)
  private val listModel: DefaultListModel<PathItem> = DefaultListModel<PathItem>()
  /**
   * Only repaint fills listModel, and speed search matches the same pathString text that the
   * renderer draws.
   */
  private val pathList: JBList<PathItem> = JBList<PathItem>(this.listModel).apply {
    this.cellRenderer = PathItemRenderer()
    ToolTipManager.sharedInstance().registerComponent(this)
    TreeUIHelper.getInstance().installListSpeedSearch(this) { pathString(it.path) }
    addKeyListener(object : KeyAdapter() {
      override fun keyPressed(e: KeyEvent) {
        // The key is consumed in every case. The exclude chooser opens only when exactly one row
        // is selected and that row is an include root.
        if (e.keyCode == KeyEvent.VK_ENTER) {
          e.consume()
          val selection = selectedValuesList
          if (selection.size == 1) {
            when (val selected = selection[0]) {
              is IncludePathItem -> addExcludes(selected.path)
              else -> {}
            }
          }
        }
      }
    })
  }
  /**
   * The action is registered on pathList with the "meta M" shortcut, so the shortcut works only
   * while the list has focus.
   */
  private val excludeToolBarAction: AnAction = object : AnAction(
    PhpBundle.message("php.include.path.action.exclude.text"),
    PhpBundle.message("php.include.path.action.exclude.description"),
    AllIcons.Modules.AddExcludedRoot) {
    override fun actionPerformed(e: AnActionEvent) {
      val selected = pathList.selectedValue
      if (selected is IncludePathItem) {
        addExcludes(selected.path)
      }
    }

    override fun update(e: AnActionEvent) {
      super.update(e)
      // With several rows selected, selectedValue is only the first of them, so the size check
      // keeps the action disabled even when that first row is an include.
      e.presentation.isEnabled = pathList.selectedValuesList.size == 1 && pathList.selectedValue is IncludePathItem
    }

    // The update reads Swing selection state, so it runs on the EDT.
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT
  }.apply {
    registerCustomShortcutSet(CustomShortcutSet.fromString("meta M"), pathList)
  }

  /**
   * selectedValuesList is built once before the loop. Each drop repaints and clears the list
   * model, but the rows still to be iterated are not affected.
   */
  private fun removeAction() {
    for (selected in pathList.selectedValuesList) {
      when (selected) {
        is IncludePathItem -> dropInclude(selected.path)
        is ExcludePathItem -> dropExclude(selected.parentInclude, selected.path)
      }
    }
  }
  
  private fun isRemoveActionAvailable(): Boolean {
    return pathList.selectedValue != null
  }

  /**
   * The chooser opens at the guessed project directory, and the list is repainted only when the
   * model's addIncludes returns true.
   */
  private fun addIncludes() {
    val dirs = FileChooser.chooseFiles(FileChooserDescriptorFactory.multiDirs(), component, project, project.guessProjectDir())
      .map { it.toNioPath() }
    if (model.addIncludes(dirs)) {
      repaint()
    }
  }

  internal fun addExcludes(include: Path) {
    // The include root is looked up in the local file system so the chooser can open inside it.
    val vf = LocalFileSystem.getInstance().findFileByNioFile(include)
    val dirs = FileChooser.chooseFiles(FileChooserDescriptorFactory.multiDirs(), component, project, vf).map { it.toNioPath() }
    if (model.addExcludes(include, dirs)) {
      repaint()
    }
  }

  private fun dropInclude(include: Path) {
    model.dropInclude(include)
    repaint()
  }

  private fun dropExclude(include: Path, exclude: Path) {
    model.dropExclude(include, exclude)
    repaint()
  }
  
  /**
   * Property initializers run in declaration order, so pathList and excludeToolBarAction already
   * exist here. Row order comes from the model, which is why move up and move down are disabled.
   */
  private val component: DialogPanel = panel {
    row {
      cell(
        ToolbarDecorator.createDecorator(pathList)
          .setAddAction { addIncludes() }
          .setAddIcon(AllIcons.ToolbarDecorator.AddFolder)
          .setAddActionName(PhpBundle.message("php.include.path.action.add.text"))
          .setRemoveAction { removeAction() }
          .setRemoveActionUpdater { isRemoveActionAvailable() }
          .setMoveUpAction(null)
          .setMoveDownAction(null)
          .addExtraActions(excludeToolBarAction)
          .createPanel()
      ).align(Align.FILL)
    }.resizableRow()
  }


  override fun isModified(): Boolean {
    return model.modified
  }

  override fun apply() {
    model.apply()
  }

  override fun getComponent(): JComponent {
    return component
  }

  /**
   * The constructor never calls repaint, so the list stays empty until reset runs.
   */
  override fun reset() {
    model.reset()
    repaint()
  }

  /**
   * Sealed, so the when expressions over PathItem can cover both row kinds.
   */
  sealed class PathItem {
    abstract val path: Path
  }

  class IncludePathItem(override val path: Path) : PathItem()

  /**
   * parentInclude gives removeAction the owning root that dropExclude needs.
   */
  class ExcludePathItem(override val path: Path, val parentInclude: Path) : PathItem()

  private fun repaint() {
    this.listModel.clear()
    /**
     * Each include is followed by its excludes. For example, {/a: [/a/x, /a/y], /b: []} gives the
     * rows /a, /a/x, /a/y, /b.
     */
    this.listModel.addAll(this.model.paths.flatMap { (include, excludes) ->
      listOf(IncludePathItem(include)) + excludes.map { ExcludePathItem(it, include) }
    })
  }

  private class PathItemRenderer : ListCellRenderer<PathItem> {
    /**
     * A new component is built for every cell, with colours taken from the list's selection state.
     */
    override fun getListCellRendererComponent(list: JList<out PathItem>, value: PathItem, index: Int, selected: Boolean, hasFocus: Boolean): Component {
      val renderer = SimpleColoredComponent()
      renderer.isOpaque = true

      if (selected) {
        renderer.background = list.selectionBackground
        renderer.foreground = list.selectionForeground
      }
      else {
        renderer.background = list.background
        renderer.foreground = list.foreground
      }

      val pathStr = pathString(value.path)
      when (value) {
        is IncludePathItem -> renderer.append(pathStr, SimpleTextAttributes(SimpleTextAttributes.STYLE_PLAIN, includeColor))
        is ExcludePathItem -> {
          // excludes are indented under their include root
          renderer.append("    ")
          renderer.append(pathStr, SimpleTextAttributes(SimpleTextAttributes.STYLE_PLAIN, excludeColor))
        }
      }
      renderer.icon = if (value is ExcludePathItem) excludeIconWithTooltip else includeIconWithTooltip
      // Highlights speed-search matches inside the text fragments already appended.
      SpeedSearchUtil.applySpeedSearchHighlighting(list as JComponent, renderer, false, selected)

      return renderer
    }
  }
}
