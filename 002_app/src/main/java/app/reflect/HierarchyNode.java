package app.reflect;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of a Graph, with its incoming and outgoing edges in the order they were attached.
 */
public class HierarchyNode {
  private final Graph graph;
  int index;
  private Object visitor;
  /**
   * Kept in the order edges were attached; firstInEdge, firstOutEdge, successors and edges all
   * rely on that order.
   */
  final List<Edge> in = new ArrayList<>();
  final List<Edge> out = new ArrayList<>();

  HierarchyNode(Graph graph, int index) {
    this.graph = graph;
    this.index = index;
  }

  public Graph getGraph() {
    return graph;
  }

  public int index() {
    return index;
  }

  public int inDegree() {
    return in.size();
  }

  public int outDegree() {
    return out.size();
  }

  public int degree() {
    return in.size() + out.size();
  }

  public Edge firstInEdge() {
    // A node with no incoming edge gives null here, not an exception.
    return in.isEmpty() ? null : in.get(0);
  }

  public Edge firstOutEdge() {
    return out.isEmpty() ? null : out.get(0);
  }

  /**
   * The targets of the outgoing edges, in the order of those edges.
   */
  public NodeCursor successors() {
    // A node with two edges to the same target lists that target twice.
    List<HierarchyNode> targets = new ArrayList<>();
    for (Edge edge : out) {
      targets.add(edge.target());
    }
    return new NodeCursor(targets);
  }

  /**
   * An edge from this node to the other one, else one from the other node to this one, else null.
   */
  public Edge findEdge(HierarchyNode other) {
    // Outgoing edges are searched first, so when edges run both ways, the one from this node is
    // returned.
    for (Edge edge : out) {
      if (edge.target() == other) {
        return edge;
      }
    }
    for (Edge edge : in) {
      if (edge.source() == other) {
        return edge;
      }
    }
    return null;
  }

  /**
   * The object that the last walk over the graph left at this node, or null.
   */
  public Object getVisitor() {
    return visitor;
  }

  public void setVisitor(Object visitor) {
    this.visitor = visitor;
  }

  public EdgeCursor outEdges() {
    return new EdgeCursor(out);
  }

  /**
   * The outgoing edges, then the incoming ones.
   */
  public EdgeCursor edges() {
    // This is a new list, so edges attached after the call do not show up in the cursor.
    List<Edge> all = new ArrayList<>(out);
    all.addAll(in);
    return new EdgeCursor(all);
  }

  public String toString() {
    return "node " + index;
  }
}
