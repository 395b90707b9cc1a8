// Stand-in for the platform's WeightBasedComparator: orders tree nodes by weight (lighter first), nodes of one
// weight by their shown names when asked to (else by their index).
package com.intellij.ui.treeStructure;

import com.intellij.ide.util.treeView.NodeDescriptor;

import java.util.Comparator;

public class WeightBasedComparator implements Comparator<NodeDescriptor<?>> {
  public static final WeightBasedComparator INSTANCE = new WeightBasedComparator();
  public static final WeightBasedComparator FULL_INSTANCE = new WeightBasedComparator(true);

  private final boolean myCompareToString;

  public WeightBasedComparator() {
    this(false);
  }

  public WeightBasedComparator(boolean compareToString) {
    myCompareToString = compareToString;
  }

  @Override
  public int compare(NodeDescriptor<?> o1, NodeDescriptor<?> o2) {
    int byWeight = Integer.compare(o1.getWeight(), o2.getWeight());
    if (byWeight != 0) return byWeight;
    if (myCompareToString) {
      String s1 = o1.toString();
      String s2 = o2.toString();
      if (s1 == null) return s2 == null ? 0 : -1;
      if (s2 == null) return 1;
      return s1.compareToIgnoreCase(s2);
    }
    return Integer.compare(o1.getIndex(), o2.getIndex());
  }
}
