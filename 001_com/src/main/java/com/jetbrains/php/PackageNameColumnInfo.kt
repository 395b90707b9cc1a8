/*
 * Untitled table column that reads and writes one String property of a ComposerDependency through
 * a property reference, and is editable on every row.
 */
package com.jetbrains.php

import com.intellij.util.ui.ColumnInfo
import javax.swing.table.TableCellEditor
import kotlin.reflect.KMutableProperty1

internal class PackageNameColumnInfo(val property: KMutableProperty1<ComposerDependency, String>)
  : ColumnInfo<ComposerDependency, String>(null) {

  override fun valueOf(item: ComposerDependency): String = property.get(item)

  override fun isCellEditable(item: ComposerDependency): Boolean = true

  /**
   * A new editor is created for each edit.
   */
  override fun getEditor(item: ComposerDependency): TableCellEditor = PhpComposerPackageNameCellEditor()

  override fun setValue(item: ComposerDependency, value: String) {
    property.set(item, value)
  }
}
