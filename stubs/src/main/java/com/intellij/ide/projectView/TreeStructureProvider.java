// Stand-in for the platform's TreeStructureProvider: changes the children the project view shows under a node
// (registered as com.intellij.treeStructureProvider; the project view applies each in turn).
package com.intellij.ide.projectView;

import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.actionSystem.DataSink;

import java.util.Collection;

public interface TreeStructureProvider {
  Collection<AbstractTreeNode<?>> modify(AbstractTreeNode<?> parent, Collection<AbstractTreeNode<?>> children, ViewSettings settings);

  /** Offers the data of the selected nodes (what actions on the selection read). */
  default void uiDataSnapshot(DataSink sink, Collection<? extends AbstractTreeNode<?>> selection) {
  }
}
