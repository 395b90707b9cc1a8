/*
 * Renders each checked node of the extension tree as text. A node is bold when it is the form's
 * myExtensionTreeRoot or a direct child of that root.
 */
package com.jetbrains.php.config;

import com.intellij.ui.CheckboxTree;
import com.intellij.ui.CheckedTreeNode;
import com.intellij.ui.SimpleTextAttributes;

import javax.swing.JTree;

/**
 * Draws a node of the PHP runtime's extension tree: a category in bold, an extension by its name.
 */
final class PhpExtensionTreeCellRenderer extends CheckboxTree.CheckboxTreeCellRenderer {
  private final PhpProjectConfigurableForm myForm;

  PhpExtensionTreeCellRenderer(PhpProjectConfigurableForm form) {
    myForm = form;
  }

  @Override
  public void customizeRenderer(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
    // Values that are not a CheckedTreeNode get no text.
    if (!(value instanceof CheckedTreeNode node)) return;
    boolean category = node == myForm.myExtensionTreeRoot || node.getParent() == myForm.myExtensionTreeRoot;
    // String.valueOf prints a null user object as "null" instead of throwing.
    getTextRenderer().append(String.valueOf(node.getUserObject()),
                             category ? SimpleTextAttributes.REGULAR_BOLD_ATTRIBUTES : SimpleTextAttributes.REGULAR_ATTRIBUTES);
  }
}
