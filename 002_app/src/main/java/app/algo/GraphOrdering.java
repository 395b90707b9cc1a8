package app.algo;

import java.util.ArrayDeque;
import java.util.Deque;

import app.reflect.BoolNodeMap;
import app.reflect.Edge;
import app.reflect.EdgeCursor;
import app.reflect.Graph;
import app.reflect.HierarchyNode;
import app.reflect.NodeCursor;

/**
 * Topological order of a graph: every edge runs from an earlier to a later position.
 */
public final class GraphOrdering {
  private GraphOrdering() {
  }

  /**
   * Writes each node's position into order, at the node's index. Returns false, with order only
   * partly written, when the graph has a cycle.
   */
  public static boolean computeOrder(Graph graph, int[] order) {
    // Counts are copied so the graph's own degrees stay unchanged.
    int[] inDegree = new int[graph.nodeCount()];
    // This is a FIFO queue: among nodes ready at once, the one queued first gets the lower
    // position.
    Deque<HierarchyNode> ready = new ArrayDeque<>();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      HierarchyNode node = nc.node();
      inDegree[node.index()] = node.inDegree();
      if (node.inDegree() == 0) {
        ready.add(node);
      }
    }
    // For example, edges a->b, a->c and b->c give a 0, b 1, c 2.
    int position = 0;
    while (!ready.isEmpty()) {
      HierarchyNode node = ready.poll();
      // order is indexed by node index, so it needs at least nodeCount entries.
      order[node.index()] = position++;
      for (EdgeCursor ec = node.outEdges(); ec.ok(); ec.next()) {
        Edge edge = ec.edge();
        // A node is queued once its last incoming edge has been placed. Nodes on a cycle,
        // self-loops included, never reach zero.
        if (--inDegree[edge.target().index()] == 0) {
          ready.add(edge.target());
        }
      }
    }
    // Fewer positions than nodes means a cycle kept some nodes out, and their entries in order are
    // not written.
    return position == graph.nodeCount();
  }

  /**
   * As computeOrder(graph, order), and also stores each node's position in positions.
   */
  public static boolean computeOrder(Graph graph, int[] order, BoolNodeMap positions) {
    boolean acyclic = computeOrder(graph, order);
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      // On a cycle, unplaced nodes get whatever order held at their index.
      positions.setInt(nc.node(), order[nc.node().index()]);
    }
    return acyclic;
  }
}
