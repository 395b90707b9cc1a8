package com.jetbrains.php

import com.intellij.openapi.project.ProjectManager
import com.intellij.util.textCompletion.TextFieldWithCompletion
import com.jetbrains.php.composer.ComposerCreateProjectForm
import java.awt.Component
import javax.swing.AbstractCellEditor
import javax.swing.JTable
import javax.swing.table.TableCellEditor

internal class PhpComposerPackageNameCellEditor : AbstractCellEditor(), TableCellEditor {
  /**
   * Uses the default project because no real project exists yet in the wizard; the editor starts
   * with empty text.
   */
  private val myEditor = TextFieldWithCompletion(
    ProjectManager.getInstance().defaultProject,
    ComposerCreateProjectForm.createPackageCompletionProvider(),
    "",
    true,
    true,
    true
  )

  override fun getCellEditorValue(): String = myEditor.text

  /**
   * Always returns the same text field and loads the incoming cell value into it, so the editor
   * shows the current name.
   */
  override fun getTableCellEditorComponent(table: JTable?, value: Any?, isSelected: Boolean, row: Int, column: Int): Component {
    myEditor.text = value?.toString() ?: ""
    return myEditor
  }
}
