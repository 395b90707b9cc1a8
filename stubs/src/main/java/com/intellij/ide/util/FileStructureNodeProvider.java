// Stand-in for the platform's FileStructureNodeProvider: a node provider the file-structure popup offers as a check box with a shortcut.
package com.intellij.ide.util;

import com.intellij.ide.util.treeView.smartTree.NodeProvider;
import com.intellij.ide.util.treeView.smartTree.TreeElement;
import com.intellij.openapi.actionSystem.Shortcut;

public interface FileStructureNodeProvider<T extends TreeElement> extends NodeProvider<T> {
  String getCheckBoxText();

  Shortcut[] getShortcut();
}
