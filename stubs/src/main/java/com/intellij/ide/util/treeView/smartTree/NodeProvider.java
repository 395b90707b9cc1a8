// Stand-in for the platform's NodeProvider: adds nodes of its own under a structure tree's node while it is on.
package com.intellij.ide.util.treeView.smartTree;

import java.util.Collection;

public interface NodeProvider<T extends TreeElement> extends TreeAction {
  Collection<T> provideNodes(TreeElement node);
}
