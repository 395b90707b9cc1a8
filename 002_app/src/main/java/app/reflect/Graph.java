package app.reflect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import layout.reflect.DataProvider;
import layout.reflect.NodeMap;

/**
 * A directed graph. Nodes and edges keep their creation order, and each one's index is its
 * position in that order. Data maps handed out here are keyed by this graph's nodes or edges, and
 * data registered under a key can be looked up by the algorithms that run on the graph.
 */
public class Graph {
  private final List<HierarchyNode> nodes = new ArrayList<>();
  private final List<Edge> edges = new ArrayList<>();
  private final List<NodeMap> maps = new ArrayList<>();
  private final Map<Object, NodeDataMap> dataProviders = new HashMap<>();

  public HierarchyNode createNode() {
    // The new node's index equals its position because nodes are only appended here.
    HierarchyNode node = new HierarchyNode(this, nodes.size());
    nodes.add(node);
    return node;
  }

  public Edge createEdge(HierarchyNode source, HierarchyNode target) {
    Edge edge = new Edge(this, source, target, edges.size());
    edges.add(edge);
    // Both ends list the edge, so a self-loop sits in the same node's out and in lists.
    source.out.add(edge);
    target.in.add(edge);
    return edge;
  }

  /**
   * Takes the edge out of the graph; reInsertEdge puts the same edge back.
   */
  public void removeEdge(Edge edge) {
    edge.source.out.remove(edge);
    edge.target.in.remove(edge);
    edges.remove(edge);
    // Renumbering keeps edge indices from 0 to edgeCount - 1 without gaps, at the cost of a pass
    // over all edges.
    renumberEdges();
  }

  /**
   * Puts a removed edge back, as the last edge, between the ends it had.
   */
  public void reInsertEdge(Edge edge) {
    // The edge keeps its own source and target, so both ends must be in the graph; it gets the
    // last index.
    edges.add(edge);
    edge.source.out.add(edge);
    edge.target.in.add(edge);
    renumberEdges();
  }

  /**
   * Takes the node out of the graph, with its edges; reInsertNode puts it back.
   */
  public void removeNode(HierarchyNode node) {
    // Copies are walked because removeEdge changes node.out and node.in during the loop. A
    // self-loop is removed in the first loop and is gone from node.in by the second.
    for (Edge edge : new ArrayList<>(node.out)) {
      removeEdge(edge);
    }
    for (Edge edge : new ArrayList<>(node.in)) {
      removeEdge(edge);
    }
    nodes.remove(node);
    renumberNodes();
  }

  /**
   * Puts a removed node back, as the last node, without edges.
   */
  public void reInsertNode(HierarchyNode node) {
    // Edges must be put back after the node, each with reInsertEdge.
    nodes.add(node);
    renumberNodes();
  }

  /**
   * Removes the nodes and edges of a decomposition graph, which holds nothing else.
   */
  public void removeDecompositionNodes() {
    nodes.clear();
    edges.clear();
  }

  private void renumberNodes() {
    for (int i = 0; i < nodes.size(); i++) {
      nodes.get(i).index = i;
    }
  }

  private void renumberEdges() {
    for (int i = 0; i < edges.size(); i++) {
      edges.get(i).index = i;
    }
  }

  /**
   * Turns the edge around: its source becomes its target and the other way round.
   */
  public void reverseEdge(Edge edge) {
    // This removal must come before the swap, because afterwards source() and target() name the
    // other lists.
    edge.source().out.remove(edge);
    edge.target().in.remove(edge);
    HierarchyNode source = edge.source;
    edge.source = edge.target;
    edge.target = source;
    // The edge keeps its index and its place in the edge list, and goes last in its new adjacency
    // lists.
    edge.source.out.add(edge);
    edge.target.in.add(edge);
  }

  public int nodeCount() {
    return nodes.size();
  }

  public int edgeCount() {
    return edges.size();
  }

  public boolean isEmpty() {
    return nodes.isEmpty();
  }

  public NodeCursor nodes() {
    return new NodeCursor(nodes);
  }

  public EdgeCursor edges() {
    return new EdgeCursor(edges);
  }

  public HierarchyNode[] getNodeArray() {
    return nodes.toArray(new HierarchyNode[0]);
  }

  /**
   * Removes every node and edge and empties the maps that are still in use.
   */
  public void clear() {
    // Maps stay registered, and data providers are left untouched.
    nodes.clear();
    edges.clear();
    for (NodeMap map : maps) {
      map.clear();
    }
  }

  public NodeMap createNodeMap() {
    NodeMap map = new NodeMap();
    maps.add(map);
    return map;
  }

  public IntEdgeMap createEdgeMap() {
    // Edge maps are node maps registered in the same list, so clear empties them as well.
    return createNodeMap();
  }

  public void disposeNodeMap(NodeMap map) {
    disposeMap(map);
  }

  public void disposeEdgeMap(IntEdgeMap map) {
    disposeMap(map);
  }

  /**
   * Empties a map from createNodeMap or createEdgeMap; it holds nothing after this.
   */
  public void disposeMap(DataProvider map) {
    // The map must be one this graph made, since the cast below fails on any other.
    maps.remove(map);
    ((NodeMap) map).clear();
  }

  /**
   * Returns the data registered under the key, or null if there is none.
   */
  public NodeDataMap getDataProvider(Object key) {
    return dataProviders.get(key);
  }

  public void addDataProvider(Object key, NodeDataMap data) {
    // A later call with the same key replaces the earlier data.
    dataProviders.put(key, data);
  }

  public void removeDataProvider(Object key) {
    dataProviders.remove(key);
  }
}
