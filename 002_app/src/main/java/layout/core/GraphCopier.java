package layout.core;

import app.reflect.Edge;
import app.reflect.Graph;
import app.reflect.HierarchyNode;

/**
 * Copies nodes and edges of one graph into another.
 */
public interface GraphCopier {
  /**
   * Creates a copy of the node in the given graph.
   */
  HierarchyNode copyNode(Graph graph, HierarchyNode node);

  /**
   * Creates a copy of the edge in the given graph, between the given copies of its ends.
   */
  Edge copyEdge(Graph graph, HierarchyNode source, HierarchyNode target, Edge edge);
}
