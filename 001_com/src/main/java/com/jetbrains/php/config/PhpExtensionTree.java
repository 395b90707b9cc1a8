package com.jetbrains.php.config;

import com.intellij.ui.CheckboxTree;
import com.intellij.ui.CheckedTreeNode;

/**
 * The PHP runtime's extension tree: categories with the extensions found in the runtime's library roots, each with a check
 * box saying whether the extension is on.
 */
final class PhpExtensionTree extends CheckboxTree {
  PhpExtensionTree(PhpProjectConfigurableForm form, CheckboxTreeCellRenderer renderer, CheckedTreeNode root) {
    // Each node keeps its own check state; the renderer decides how a node is drawn.
    super(renderer, root);
  }
}
