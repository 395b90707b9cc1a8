package app.graph;

import java.util.HashMap;
import java.util.Map;

import app.reflect.Edge;
import app.reflect.HierarchyNode;
import layout.core.GraphCopier;

/**
 * Records which copy each node and edge got while a graph is copied. The copier set in copyFactory
 * makes the copies; without one, the structure alone is copied.
 */
class GraphCopyRecorder {
  GraphCopier copyFactory;
  final Map<HierarchyNode, HierarchyNode> nodeCopies = new HashMap<>();
  final Map<Edge, Edge> edgeCopies = new HashMap<>();

  /**
   * Maps are keyed by the original, so recording the same original again replaces its earlier
   * copy.
   */
  void recordNode(HierarchyNode node, HierarchyNode copy) {
    nodeCopies.put(node, copy);
  }

  void recordEdge(Edge edge, Edge copy) {
    edgeCopies.put(edge, copy);
  }
}
