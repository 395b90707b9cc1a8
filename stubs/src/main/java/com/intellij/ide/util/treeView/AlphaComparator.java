// Stand-in for the platform's AlphaComparator: orders tree nodes by their shown names, case-insensitively.
package com.intellij.ide.util.treeView;

import java.util.Comparator;

public class AlphaComparator implements Comparator<NodeDescriptor<?>> {
  private static final AlphaComparator INSTANCE = new AlphaComparator();

  public static AlphaComparator getInstance() {
    return INSTANCE;
  }

  @Override
  public int compare(NodeDescriptor<?> first, NodeDescriptor<?> second) {
    String name1 = first.toString();
    String name2 = second.toString();
    if (name1 == null) return name2 == null ? 0 : -1;
    if (name2 == null) return 1;
    return name1.compareToIgnoreCase(name2);
  }
}
