package com.jetbrains.php.refactoring.changeSignature;

import com.intellij.util.ui.table.JBTableRow;
import com.jetbrains.php.refactoring.PhpFunctionCodeGenerator;

import org.jetbrains.annotations.Nullable;

/**
 * Row view of the parameter being edited. Columns are 0 = type fragment, 1 = name with
 * initializer, 2 = default value fragment.
 */
class PhpChangeSignatureDialogClosure1x1x1 implements JBTableRow {
  final PhpChangeSignatureDialogClosure1x1 rowEditor;

  PhpChangeSignatureDialogClosure1x1x1(PhpChangeSignatureDialogClosure1x1 rowEditor) {
    this.rowEditor = rowEditor;
  }

  @Nullable
  @Override
  public Object getValueAt(int column) {
    Object typeCodeFragment;
    switch (column) {
      case 0:
        typeCodeFragment = rowEditor.phpItem.typeCodeFragment;
        break;
      case 1:
        typeCodeFragment = PhpFunctionCodeGenerator.getParameterNameWithInitializer(rowEditor.phpItem.parameter, rowEditor.phpItem.parameter.getName());
        break;
      case 2:
        typeCodeFragment = rowEditor.phpItem.defaultValueCodeFragment;
        break;
      // Any other column index yields null rather than an error.
      default:
        typeCodeFragment = null;
    }
    return typeCodeFragment;
  }
}
