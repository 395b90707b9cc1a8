package layout.util;

import java.util.Arrays;
import java.util.Comparator;

import app.reflect.NodeDataMap;

/**
 * Sorting and comparing helpers for nodes and edges.
 */
public final class NodeSorter {
  private NodeSorter() {
  }

  public static int compare(int first, int second) {
    return Integer.compare(first, second);
  }

  public static int compare(double first, double second) {
    return Double.compare(first, second);
  }

  /**
   * Sorts in place; equal items keep their order.
   */
  public static void sort(Object[] items, Comparator comparator) {
    // Arrays.sort on objects is a stable merge sort, which is what keeps equal items in their
    // order.
    Arrays.sort(items, comparator);
  }

  /**
   * Orders items ascending by the int value the data holds for them.
   */
  public static Comparator createComparator(NodeDataMap data) {
    // An item without a value compares by whatever getInt gives for it, which is 0 for a NodeMap.
    return (first, second) -> compare(data.getInt(first), data.getInt(second));
  }
}
