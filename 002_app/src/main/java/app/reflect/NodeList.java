/*
 * An ArrayList of graph nodes that adds a cursor over them, first and last access, and an array
 * copy.
 */
package app.reflect;

import java.util.ArrayList;

/**
 * A list of nodes.
 */
public class NodeList extends ArrayList<HierarchyNode> {
  /**
   * The cursor copies the nodes when made, so later changes to this list do not reach it.
   */
  public NodeCursor nodes() {
    return new NodeCursor(this);
  }

  /**
   * Throws IndexOutOfBoundsException on an empty list, as last does.
   */
  public HierarchyNode first() {
    return get(0);
  }

  public HierarchyNode last() {
    return get(size() - 1);
  }

  public HierarchyNode[] toNodeArray() {
    return toArray(new HierarchyNode[0]);
  }
}
