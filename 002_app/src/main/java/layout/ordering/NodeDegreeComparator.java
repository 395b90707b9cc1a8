package layout.ordering;

import java.util.Comparator;

import app.reflect.NodeDataMap;
import layout.util.NodeSorter;

/**
 * Orders group nodes by the order of their NodeSortKey, as the data holds it.
 */
class NodeDegreeComparator implements Comparator {
  private final NodeDataMap keys;

  NodeDegreeComparator(NodeDataMap keys) {
    this.keys = keys;
  }

  /**
   * Both items must have a NodeSortKey in keys; an item without one ends in a
   * NullPointerException.
   */
  public int compare(Object o1, Object o2) {
    return NodeSorter.compare(((NodeSortKey) keys.get(o1)).getOrder(), ((NodeSortKey) keys.get(o2)).getOrder());
  }
}
