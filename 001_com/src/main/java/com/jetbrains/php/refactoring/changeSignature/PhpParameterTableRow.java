/*
 * Adapts a row editor's current PHP parameter item to the JBTableRow column interface. Column 0
 * exposes the type fragment, column 1 the name with its initializer, and column 2 the
 * default-value fragment.
 */
package com.jetbrains.php.refactoring.changeSignature;

import com.intellij.util.ui.table.JBTableRow;
import com.jetbrains.php.refactoring.PhpFunctionCodeGenerator;

import org.jetbrains.annotations.Nullable;

class PhpParameterTableRow implements JBTableRow {
  /**
   * Each call reads the editor's item afresh, so returned values reflect the latest edits.
   */
  final PhpParameterTableRowEditor rowEditor;

  PhpParameterTableRow(PhpParameterTableRowEditor rowEditor) {
    this.rowEditor = rowEditor;
  }

  @Nullable
  @Override
  public Object getValueAt(int column) {
    Object value;
    // Any column other than 0, 1 or 2 yields null.
    switch (column) {
      case 0:
        value = rowEditor.phpItem.typeCodeFragment;
        break;
      case 1:
        value = PhpFunctionCodeGenerator.getParameterNameWithInitializer(rowEditor.phpItem.parameter, rowEditor.phpItem.parameter.getName());
        break;
      case 2:
        value = rowEditor.phpItem.defaultValueCodeFragment;
        break;
      default:
        value = null;
    }
    return value;
  }
}
