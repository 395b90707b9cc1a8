package app.reflect;

import java.util.List;

/**
 * A directed edge of a Graph.
 */
public class Edge {
  private final Graph graph;
  /**
   * Graph rewrites index, source and target, so they are not final; index tracks the edge's place
   * in the graph's edge list.
   */
  int index;
  HierarchyNode source;
  HierarchyNode target;

  Edge(Graph graph, HierarchyNode source, HierarchyNode target, int index) {
    this.graph = graph;
    this.source = source;
    this.target = target;
    this.index = index;
  }

  public Graph getGraph() {
    return graph;
  }

  public int index() {
    return index;
  }

  public HierarchyNode source() {
    return source;
  }

  public HierarchyNode target() {
    return target;
  }

  public boolean isSelfLoop() {
    return source == target;
  }

  /**
   * The end of this edge that is not the given one.
   */
  public HierarchyNode opposite(HierarchyNode node) {
    // For a self-loop both ends are the node itself, so the node comes back.
    return node == source ? target : source;
  }

  /**
   * The next edge into this edge's target, or null after the last.
   */
  public Edge nextInEdge() {
    return following(target.in);
  }

  /**
   * The next edge out of this edge's source, or null after the last.
   */
  public Edge nextOutEdge() {
    return following(source.out);
  }

  private Edge following(List<Edge> edges) {
    // indexOf scans the list, so walking a whole list this way takes quadratic time.
    int position = edges.indexOf(this) + 1;
    return position < edges.size() ? edges.get(position) : null;
  }

  public String toString() {
    // Shows node indices, which shift when earlier nodes are removed.
    return "edge " + source.index() + "->" + target.index();
  }
}
