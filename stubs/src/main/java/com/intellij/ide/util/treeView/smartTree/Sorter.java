// Stand-in for the platform's Sorter: an order of a structure tree's nodes, which the view may let the user switch on.
package com.intellij.ide.util.treeView.smartTree;

import java.util.Comparator;

public interface Sorter {
  Comparator getComparator();

  boolean isVisible();

  ActionPresentation getPresentation();

  String getName();
}
