package app.reflect;

import java.util.List;

/**
 * Walks over the nodes it was given, from the first to the last.
 */
public class NodeCursor {
  private final HierarchyNode[] nodes;
  private int position;

  public NodeCursor(List<HierarchyNode> nodes) {
    // Copied into an array, so later changes to the list do not reach the cursor.
    this.nodes = nodes.toArray(new HierarchyNode[0]);
  }

  public boolean ok() {
    return position < nodes.length;
  }

  public void next() {
    position++;
  }

  public HierarchyNode node() {
    return nodes[position];
  }
}
