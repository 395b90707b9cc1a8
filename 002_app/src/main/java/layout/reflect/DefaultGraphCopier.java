package layout.reflect;

import java.util.Map;

import app.reflect.Edge;
import app.reflect.Graph;
import app.reflect.HierarchyNode;
import layout.core.GraphCopier;

/**
 * Copies the structure only: a new node for a node, a new edge between the given ends for an edge,
 * into a plain Graph; nothing else of the graph is copied.
 */
public class DefaultGraphCopier implements GraphCopier {
  public HierarchyNode copyNode(Graph graph, HierarchyNode node) {
    return graph.createNode();
  }

  /**
   * The ends are nodes already copied into graph; edge itself is not read.
   */
  public Edge copyEdge(Graph graph, HierarchyNode source, HierarchyNode target, Edge edge) {
    return graph.createEdge(source, target);
  }

  public Graph createGraph() {
    return new Graph();
  }

  /**
   * Left empty, so no graph, node or edge data reaches the copy.
   */
  public void copyGraphInfo(Graph source, Graph target) {
  }

  public void copyGraphMappings(Graph source, Graph target, Map nodeCopies, Map edgeCopies) {
  }
}
