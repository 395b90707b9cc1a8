package layout.core;

import app.reflect.BoolNodeMap;
import app.reflect.HierarchyNode;
import layout.reflect.NodeMap;

/**
 * Node maps that are not handed out by a graph.
 */
public final class BoolNodeMapFactory {
  private BoolNodeMapFactory() {
  }

  /**
   * An empty map.
   */
  public static BoolNodeMap create() {
    return new NodeMap();
  }

  /**
   * A map whose boolean values live in the array, at each node's index.
   */
  public static BoolNodeMap fromArray(boolean[] values) {
    return new NodeMap() {
      public boolean getBool(Object node) {
        // The array needs a slot for every node index it is asked about; a larger index throws.
        return values[((HierarchyNode) node).index()];
      }

      public void setBool(Object node, boolean value) {
        values[((HierarchyNode) node).index()] = value;
      }
    };
  }
}
