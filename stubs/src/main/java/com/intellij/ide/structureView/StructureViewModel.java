// Stand-in for the platform's StructureViewModel: the tree of a file's structure (its root node), the sorters, filters
// and node providers the view offers, and the node the editor's caret is in.
package com.intellij.ide.structureView;

import com.intellij.ide.util.treeView.smartTree.Filter;
import com.intellij.ide.util.treeView.smartTree.NodeProvider;
import com.intellij.ide.util.treeView.smartTree.Sorter;

import java.util.Collection;
import java.util.List;

public interface StructureViewModel {
  StructureViewTreeElement getRoot();

  Sorter[] getSorters();

  default Filter[] getFilters() {
    return Filter.EMPTY_ARRAY;
  }

  default Collection<NodeProvider<?>> getNodeProviders() {
    return List.of();
  }

  /** The value of the innermost node the caret is in, or null. */
  Object getCurrentEditorElement();

  default void dispose() {
  }
}
