// Stand-in for the platform's Group: a node of a structure tree that gathers other nodes under one presentation.
package com.intellij.ide.util.treeView.smartTree;

import com.intellij.navigation.ItemPresentation;

import java.util.Collection;

public interface Group {
  ItemPresentation getPresentation();

  Collection<TreeElement> getChildren();
}
