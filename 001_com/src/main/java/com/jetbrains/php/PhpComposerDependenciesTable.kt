/*
 * Editable two-column list of Composer dependencies backed by ListTableWithButtons. The version
 * column reads each row's name through the name column and offers a combo box of versions looked
 * up for that name. New rows start with an empty name and the default version, and a row with an
 * empty name counts as empty.
 */
package com.jetbrains.php

import com.intellij.execution.util.ListTableWithButtons
import com.intellij.openapi.ui.ComboBoxTableRenderer
import com.intellij.util.ui.ColumnInfo
import com.intellij.util.ui.ListTableModel
import com.jetbrains.php.composer.ComposerCreateProjectForm
import com.jetbrains.php.composer.addDependency.ComposerPackage
import javax.swing.table.TableCellEditor
import kotlin.reflect.KMutableProperty1

internal class PhpComposerDependenciesTable : ListTableWithButtons<ComposerDependency>() {
  /**
   * Reading returns the current rows, and assigning replaces all of them.
   */
  var dependencies: List<ComposerDependency>
    get() = elements
    set(value) {
      setValues(value)
    }

  override fun createListModel(): ListTableModel<ComposerDependency> {
    // Kept in a local so the version column can ask this same column for each row's name.
    val nameColumnInfo = packageNameColumn(ComposerDependency::name)
    return ListTableModel(
      *arrayOf(
        nameColumnInfo,
        packageVersionColumn(nameColumnInfo, ComposerDependency::version)
      )
    )
  }

  private fun packageNameColumn(property: KMutableProperty1<ComposerDependency, String>): PackageNameColumnInfo {
    return PackageNameColumnInfo(property)
  }

  // The version column is only editable once a package name has been entered
  private fun packageVersionColumn(nameColumnInfo: PackageNameColumnInfo, property: KMutableProperty1<ComposerDependency, String>) =
    object : ColumnInfo<ComposerDependency, String>(null) {
      override fun valueOf(item: ComposerDependency): String = property.get(item)

      override fun isCellEditable(item: ComposerDependency): Boolean = nameColumnInfo.valueOf(item).isNotEmpty()

      override fun getEditor(item: ComposerDependency): TableCellEditor {
        val packageName = nameColumnInfo.valueOf(item)
        // A row whose name is "" gets an empty combo box instead of a version lookup.
        if (packageName.isEmpty()) {
          return ComboBoxTableRenderer(emptyArray<String>())
        }

        // Versions are looked up again on each edit, so they match the name currently in the row.
        val packageVersionList = ComposerCreateProjectForm.getPackageVersions(packageName)
        return ComboBoxTableRenderer(packageVersionList.toTypedArray())
          .withClickCount(1)
      }

      override fun setValue(item: ComposerDependency, value: String) {
        property.set(item, value)
      }
    }

  override fun createElement(): ComposerDependency {
    val defaultVersion = ComposerPackage.getDefaultVersion()
    return ComposerDependency("", defaultVersion)
  }

  override fun canDeleteElement(selection: ComposerDependency?): Boolean {
    return true
  }

  override fun cloneElement(variable: ComposerDependency): ComposerDependency {
    // Copies both fields into a new object so edits to the copy leave the original row unchanged.
    return ComposerDependency(variable.name, variable.version)
  }

  override fun isEmpty(element: ComposerDependency): Boolean {
    return element.name.isEmpty()
  }
}
