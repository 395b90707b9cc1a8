package app.util;

import java.util.ArrayList;
import java.util.List;

import app.reflect.Edge;
import app.reflect.EdgeCursor;
import app.reflect.Graph;
import app.reflect.HierarchyNode;
import app.reflect.NodeCursor;
import app.reflect.NodeList;

/**
 * Narrows a graph to the nodes selected: begin takes every node and edge out, select puts nodes
 * back (with the edges among the nodes that are in), unselect takes them out again, and end puts
 * the whole graph back in its first order.
 */
public class NodeSelection {
  private final Graph graph;
  private final List<HierarchyNode> allNodes = new ArrayList<>();
  private final List<Edge> allEdges = new ArrayList<>();
  private final List<HierarchyNode> selected = new ArrayList<>();
  private final List<Edge> shownEdges = new ArrayList<>();

  public NodeSelection(Graph graph) {
    this.graph = graph;
  }

  public void begin() {
    // Edges are recorded before any node is removed; select and end put them back from this list.
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      allEdges.add(ec.edge());
    }
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      allNodes.add(nc.node());
      // The cursor walks its own array, so removing nodes during the walk does not disturb it.
      graph.removeNode(nc.node());
    }
  }

  public void select(NodeList nodes, boolean withEdges) {
    for (HierarchyNode node : nodes) {
      // A node that is already selected is not inserted a second time.
      if (!selected.contains(node)) {
        selected.add(node);
        graph.reInsertNode(node);
      }
    }
    if (withEdges) {
      for (Edge edge : allEdges) {
        mark(edge);
      }
    }
  }

  /**
   * Puts the edge back if both its ends are in.
   */
  public void mark(Edge edge) {
    // Each edge goes back at most once, and only when both of its ends are selected.
    if (edge != null && !shownEdges.contains(edge) && selected.contains(edge.source()) && selected.contains(edge.target())) {
      shownEdges.add(edge);
      graph.reInsertEdge(edge);
    }
  }

  public void unselect(NodeList nodes) {
    for (HierarchyNode node : nodes) {
      if (selected.remove(node)) {
        // The node's edges leave the shown list, so a later select can put them back.
        shownEdges.removeIf(edge -> edge.source() == node || edge.target() == node);
        graph.removeNode(node);
      }
    }
  }

  public void end() {
    // Selected nodes come out first, so every node goes back in the order begin recorded.
    for (HierarchyNode node : selected) {
      graph.removeNode(node);
    }
    selected.clear();
    shownEdges.clear();
    for (HierarchyNode node : allNodes) {
      graph.reInsertNode(node);
    }
    for (Edge edge : allEdges) {
      graph.reInsertEdge(edge);
    }
    // Cleared so that a later begin starts from the graph as it then is.
    allNodes.clear();
    allEdges.clear();
  }
}
