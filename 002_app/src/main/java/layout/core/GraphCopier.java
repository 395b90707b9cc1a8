package layout.core;

import java.util.Map;

import app.reflect.Edge;
import app.reflect.Graph;
import app.reflect.HierarchyNode;

/**
 * Copies a graph into another: the graph to copy into, its nodes and edges, and what belongs to the
 * graph as a whole.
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

  /**
   * A new graph to copy into.
   */
  Graph createGraph();

  /**
   * Copies what belongs to the source graph as a whole.
   */
  void copyGraphInfo(Graph source, Graph target);

  /**
   * Copies the data kept for the nodes and edges, given which node and edge became which copy.
   */
  void copyGraphMappings(Graph source, Graph target, Map nodeCopies, Map edgeCopies);
}
