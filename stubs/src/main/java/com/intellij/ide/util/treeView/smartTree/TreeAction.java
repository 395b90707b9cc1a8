// Stand-in for the platform's TreeAction: a switch of a structure tree (a sorter, filter or node provider) with its name and presentation.
package com.intellij.ide.util.treeView.smartTree;

public interface TreeAction {
  ActionPresentation getPresentation();

  String getName();
}
