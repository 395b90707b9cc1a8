/*
 * The renderer keeps only the table from its constructor arguments. On each call it reads the row
 * item at that index from the table's model and shows that item's preview text in a new label. The
 * model must be a PhpParameterTableModel, or the cast fails.
 */
package com.jetbrains.php.refactoring.changeSignature;

import com.intellij.lang.Language;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.util.ui.table.JBTableRowRenderer;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;

import org.jetbrains.annotations.NotNull;

/** Draws a parameter row of the change-signature dialog as the parameter's declaration text. */
class PhpParameterTableRowRenderer implements JBTableRowRenderer {
  private final JTable myTable;

  PhpParameterTableRowRenderer(@NotNull JTable table, Project project, Language language, Disposable disposable) {
    myTable = table;
  }

  @Override
  public JComponent getRowRendererComponent(JTable table, int row, boolean selected, boolean focused) {
    PhpParameterTableModel model = (PhpParameterTableModel)myTable.getModel();
    JLabel label = new JLabel(model.getItems().get(row).getParameterPreviewText());
    // The label is opaque only for the selected row, so it paints the selection background there.
    // Other rows let the table's background show through.
    label.setOpaque(selected);
    return label;
  }
}
