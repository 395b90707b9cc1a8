package com.jetbrains.php.refactoring.extractMethod;

import com.intellij.ui.table.JBTable;

import javax.swing.ListSelectionModel;
import javax.swing.table.TableModel;

/**
 * The parameters of the method being extracted, one a row: one row is chosen at a time (to move it up or down), and
 * a name being edited is kept when the table loses focus.
 */
public class PhpExtractMethodParamsTable extends JBTable {
  public PhpExtractMethodParamsTable(TableModel model) {
    super(model);
    setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    // Without this, a parameter name still being edited would stay uncommitted when focus moves
    // on, for instance to the OK button.
    putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
  }
}
