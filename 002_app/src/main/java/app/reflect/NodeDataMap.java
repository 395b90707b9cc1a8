package app.reflect;

/**
 * Data for the nodes or edges of a graph: the value stored for an item, or its int value.
 */
public interface NodeDataMap {
  /**
   * The item is a node or an edge of the graph.
   */
  Object get(Object item);

  int getInt(Object item);
}
