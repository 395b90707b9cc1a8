/*
 * A row editor is made for each row being edited. prepareEditor creates the three text fields from
 * the row item's current texts, and getValue writes the type and call-site value back into the
 * item's code fragments. getValue then wraps this editor in a PhpParameterTableRow. Until
 * prepareEditor has run, the fields are null.
 */
package com.jetbrains.php.refactoring.changeSignature;

import com.intellij.psi.PsiCodeFragment;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.refactoring.changeSignature.ParameterTableModelItemBase;
import com.intellij.ui.EditorTextField;
import com.intellij.util.ui.table.JBTableRow;
import com.intellij.util.ui.table.JBTableRowEditor;
import com.jetbrains.php.lang.PhpFileType;

import javax.swing.JComponent;
import javax.swing.JTable;
import java.awt.GridLayout;

import org.jetbrains.annotations.NotNull;

/**
 * The editor of one parameter row of the change-signature dialog: fields for the type, the name (with its initializer)
 * and the value calls pass; the type and call-site value are written back into the row's code fragments.
 */
class PhpParameterTableRowEditor extends JBTableRowEditor {
  /**
   * These three fields are package-private, so PhpParameterTableRow, which receives this editor,
   * can read them.
   */
  final JTable table;
  final PhpParameterTableModelItem phpItem;
  final ParameterTableModelItemBase<PhpParameterInfo> item;
  /**
   * Set by prepareEditor and null before it runs.
   */
  private EditorTextField myTypeField;
  private EditorTextField myNameField;
  private EditorTextField myDefaultValueField;

  PhpParameterTableRowEditor(@NotNull JTable table,
                             @NotNull PhpParameterTableModelItem phpItem,
                             @NotNull ParameterTableModelItemBase<PhpParameterInfo> item) {
    this.table = table;
    this.phpItem = phpItem;
    this.item = item;
  }

  @Override
  public void prepareEditor(JTable table, int row) {
    // One row of three equal cells, in type, name, value order, matching the table model's
    // columns.
    setLayout(new GridLayout(1, 3));
    // All three fields take their project from the type fragment.
    myTypeField = new EditorTextField(phpItem.typeCodeFragment.getText(), phpItem.typeCodeFragment.getProject(), PhpFileType.INSTANCE);
    myNameField = new EditorTextField(phpItem.getParameterNamePartPreviewText(), phpItem.typeCodeFragment.getProject(), PhpFileType.INSTANCE);
    myDefaultValueField = new EditorTextField(phpItem.defaultValueCodeFragment.getText(), phpItem.typeCodeFragment.getProject(), PhpFileType.INSTANCE);
    add(myTypeField);
    add(myNameField);
    add(myDefaultValueField);
  }

  /** The row as edited: the fields' texts go into the row's code fragments first. */
  @Override
  public JBTableRow getValue() {
    // If the editor was never prepared, the fragments are left as they are and the row is built
    // from their current state.
    if (myTypeField != null) {
      write(phpItem.typeCodeFragment, myTypeField.getText());
      write(phpItem.defaultValueCodeFragment, myDefaultValueField.getText());
    }
    return new PhpParameterTableRow(this);
  }

  /**
   * Replaces the fragment's document text and then commits it. Without the commit, the fragment's
   * PSI, which the rest of the refactoring reads, would still hold the old text.
   */
  private static void write(PsiCodeFragment fragment, String text) {
    PsiDocumentManager manager = PsiDocumentManager.getInstance(fragment.getProject());
    manager.getDocument(fragment).setText(text);
    manager.commitDocument(manager.getDocument(fragment));
  }

  @Override
  public JComponent getPreferredFocusedComponent() {
    // Editing starts in the type field.
    return myTypeField;
  }

  @Override
  public JComponent[] getFocusableComponents() {
    return new JComponent[]{myTypeField, myNameField, myDefaultValueField};
  }
}
