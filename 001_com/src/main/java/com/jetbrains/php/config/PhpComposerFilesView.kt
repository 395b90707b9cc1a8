/*
 * Shows Composer JSON files in a one-column table where row 0 is the main config and any later
 * rows are subproject configs. reset loads the table from ComposerConfigManager, apply writes row
 * 0 to ComposerDataService and the rest back to the manager, and isModified compares the two. Add
 * and edit open a file chooser that rejects files already listed, reporting this in an error
 * balloon. Toolbar actions are counted through PhpComposerFilesViewCollector.
 */
package com.jetbrains.php.config

import com.intellij.openapi.Disposable
import com.intellij.openapi.fileChooser.FileChooser
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.ui.MessageType
import com.intellij.openapi.ui.popup.Balloon
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.util.NlsSafe
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.ColoredTableCellRenderer
import com.intellij.ui.SimpleTextAttributes
import com.intellij.ui.TableUtil
import com.intellij.ui.ToolbarDecorator
import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.table.TableView
import com.intellij.util.ui.ColumnInfo
import com.intellij.util.ui.ListTableModel
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.composer.ComposerDataService
import com.jetbrains.php.composer.configData.ComposerConfigManager
import com.jetbrains.php.util.ConfigurableForm
import java.awt.Point
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JTable
import javax.swing.table.TableCellRenderer

class PhpComposerFilesView(private val project: Project, private val parentDisposable: Disposable) : ConfigurableForm {
  /**
   * Guessed once here for the column and the chooser's start folder; reset guesses it again for
   * sorting.
   */
  private val projectDir = ProjectUtil.guessProjectDir(project)

  private val tableView = TableView<VirtualFile>().apply {
    setModelAndUpdateColumns(ListTableModel(ComposerColumnInfo(projectDir)))
    setShowGrid(false)
  }

  private val toolbarDecorator = ToolbarDecorator.createDecorator(tableView, null)
    .apply {
      setAddAction {
        // The event is logged before the chooser opens, so cancelled choices are counted too.
        PhpComposerFilesViewCollector.logAddEvent()
        val chosenFile = chooseComposerFile(projectDir)
        if (chosenFile != null) {
          // Appended at the end, so the new file is a subproject unless the table was empty, in
          // which case it becomes the main config.
          tableView.listTableModel.addRow(chosenFile)
        }
      }
      disableUpDownActions()
      setEditAction {
        PhpComposerFilesViewCollector.logEditEvent()
        val chosenFile = chooseComposerFile(projectDir)
        if (chosenFile != null) {
          tableView.listTableModel.run {
            // Edit always replaces row 0, the main config; the updater below enables it only while
            // row 0 is selected.
            removeRow(0)
            insertRow(0, chosenFile)
          }
        }
      }
      setRemoveAction {
        PhpComposerFilesViewCollector.logRemoveEvent()
        // Removing row 0 moves the next file into the main position for the next apply.
        TableUtil.removeSelectedItems(tableView)
      }
      setEditActionUpdater { tableView.selectedRow == 0 }
    }

  private val component: JPanel = toolbarDecorator.createPanel()
  
  override fun getComponent(): JComponent = component

  override fun reset() {
    val projectDir = ProjectUtil.guessProjectDir(project)
    val composerConfigManager = ComposerConfigManager.getInstance(project)
    val mainConfig = composerConfigManager.getMainConfig()
    // Sorted by displayed text, e.g. "<PROJECT_DIR>/a/composer.json" before
    // "<PROJECT_DIR>/b/composer.json".
    val subprojectsConfigs = composerConfigManager.getSubProjectConfigs().sortedBy { getRelativePath(it, projectDir) }

    // With no main config, the first sorted subproject lands in row 0 and is saved as the main
    // config on apply.
    tableView.listTableModel.items = ArrayList<VirtualFile>().apply {
      if (mainConfig != null) {
        add(mainConfig)
      }
      addAll(subprojectsConfigs)
    }
  }

  override fun apply() {
    val configs = getComposerConfigs()
    val mainConfig = configs.firstOrNull()
    val mainConfigPath = mainConfig?.path
    with(ComposerDataService.getInstance(project)) {
      // An empty table passes a null path; isUpdateLibrary is read from the same service and
      // passed back unchanged.
      setConfigPathAndLibraryUpdateStatus(mainConfigPath, isUpdateLibrary)
    }
    val subprojectsConfigs = configs.drop(1)
    ComposerConfigManager.getInstance(project).setSubProjectConfigs(subprojectsConfigs)
  }

  override fun isModified(): Boolean {
    val initialConfigs = ComposerConfigManager.getInstance(project).getAllConfigs()
    val currentConfigs = getComposerConfigs().toSet()
    // Order is not compared: initial {a, b} against current [b, a] has equal sizes and containsAll
    // is true, so this returns false.
    return initialConfigs.size != currentConfigs.size || !currentConfigs.containsAll(initialConfigs)
  }

  /**
   * @return First element is main config, rest are subproject configs
   */
  private fun getComposerConfigs(): List<VirtualFile> = tableView.listTableModel.items

  private fun chooseComposerFile(projectDir: VirtualFile?): VirtualFile? {
    // Single file, restricted to the "json" extension.
    val fileChooserDescriptor = FileChooserDescriptorFactory.createSingleFileDescriptor("json")
    val chosenFile = FileChooser.chooseFile(fileChooserDescriptor, tableView, project, projectDir)
      ?: return null

    // On edit, picking the file already in row 0 is also rejected as a duplicate.
    if (getComposerConfigs().contains(chosenFile)) {
      showErrorBalloon(PhpBundle.message("php.project.configurable.composer.duplicate.configurations"), getComponent())
      return null
    }

    return chosenFile
  }

  /**
   * The balloon is disposed with parentDisposable, fades after 5000 ms, and is anchored below the
   * panel's top-left corner.
   */
  private fun showErrorBalloon(message: String, component: JComponent) = JBPopupFactory.getInstance()
    .createHtmlTextBalloonBuilder(message, MessageType.ERROR, null)
    .setDisposable(parentDisposable)
    .setFadeoutTime(5000)
    .createBalloon()
    .show(RelativePoint(component, Point(0, 0)), Balloon.Position.below)

  class ComposerColumnInfo(private val projectDir: VirtualFile?) : ColumnInfo<VirtualFile, String>("") {
    override fun valueOf(item: VirtualFile?): String = getRelativePath(item, projectDir)

    private val myRenderer: TableCellRenderer = object : ColoredTableCellRenderer() {
      override fun customizeCellRenderer(table: JTable, value: Any?, selected: Boolean, hasFocus: Boolean, row: Int, column: Int) {
        if (value is String) {
          append(value)

          // Only the first row gets the gray main-config suffix, matching the row that apply saves
          // as main.
          if (row == 0) {
            append(" " + PhpBundle.message("php.project.configurable.composer.main"), SimpleTextAttributes.GRAY_ATTRIBUTES)
          }
        }
      }
    }

    override fun getRenderer(ref: VirtualFile?): TableCellRenderer {
      return myRenderer
    }
  }
}

/**
 * Returns "" for null, "<PROJECT_DIR>/sub/composer.json" for /p/sub/composer.json under project
 * dir /p, and the absolute path when the file is outside it or projectDir is null.
 */
internal fun getRelativePath(file: VirtualFile?, projectDir: VirtualFile?): @NlsSafe String {
  if (file == null) return ""
  return projectDir?.let { VfsUtilCore.getRelativePath(file, it) }?.let { "<PROJECT_DIR>/$it" } ?: file.path
}
