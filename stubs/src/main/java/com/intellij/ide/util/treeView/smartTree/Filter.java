// Stand-in for the platform's Filter: hides the nodes of a structure tree it does not accept while it is on.
package com.intellij.ide.util.treeView.smartTree;

public interface Filter extends TreeAction {
  Filter[] EMPTY_ARRAY = new Filter[0];

  boolean isVisible(TreeElement treeNode);

  /** Whether the view's switch shows the nodes this filter hides (on means shown). */
  boolean isReverted();
}
