/*
 * Builds a six-node graph with a cycle and gives each node a layer id and a sort key. It layers
 * the graph with GivenLayersLayerer into a LayoutContext, lets CrossingReducer rewrite the keys'
 * order, and prints each layer's nodes in that order.
 */
package layout.ordering;

import java.util.ArrayList;
import java.util.List;

import app.reflect.HierarchyNode;
import layout.ordering.layering.options.LayeringOptions;
import layout.ordering.layering.options.LayoutContext;
import layout.reflect.NodeMap;
import y.layout.hierarchic.layering.GivenLayersLayerer;

/**
 * The README's example: builds a small graph with a cycle, layers it with GivenLayersLayerer,
 * orders its nodes with CrossingReducer and prints each node's layer and its order in the layer.
 */
public class LayoutExample {
  public static void main(String[] args) {
    LayoutGraph graph = new LayoutGraph();
    String[] names = {"a", "b", "c", "d", "e", "f"};
    int[] layerIds = {10, 20, 30, 20, 30, 40};
    HierarchyNode[] nodes = new HierarchyNode[names.length];
    NodeMap ids = graph.createNodeMap();
    NodeMap keys = graph.createNodeMap();
    for (int i = 0; i < nodes.length; i++) {
      nodes[i] = graph.createNode();
      ids.setInt(nodes[i], layerIds[i]);
      keys.set(nodes[i], new NodeSortKey(true, i));
    }
    // Pairs of indices into nodes; {2, 0} closes the cycle a, b, c and runs from id 30 back to id
    // 10.
    int[][] edges = {{0, 1}, {1, 2}, {2, 0}, {0, 3}, {3, 4}, {1, 4}, {2, 5}, {4, 5}};
    for (int[] edge : edges) {
      graph.createEdge(nodes[edge[0]], nodes[edge[1]]);
    }
    graph.addDataProvider(GivenLayersLayerer.layerIdKey, ids);

    LayoutContext context = new LayoutContext();
    new GivenLayersLayerer().applyLayering(graph, new LayeringOptions(), context);
    CrossingReducer.minimizeCrossings(graph, keys);

    System.out.println(context.getLayerCount() + " layers, " + context.getReversedEdges().size() + " edge(s) reversed");
    for (int layer = 0; layer < context.getLayerCount(); layer++) {
      List<HierarchyNode> inLayer = new ArrayList<>();
      for (HierarchyNode node : nodes) {
        // getInt reads 0 for a node without a value, so such a node would be listed in layer 0.
        if (context.getLayers().getInt(node) == layer) {
          inLayer.add(node);
        }
      }
      // Sorts by the order CrossingReducer left in each key; the printed order is the position
      // after sorting, so gaps in those values still print as 0, 1, 2.
      inLayer.sort((n1, n2) -> Integer.compare(((NodeSortKey) keys.get(n1)).getOrder(), ((NodeSortKey) keys.get(n2)).getOrder()));
      for (int order = 0; order < inLayer.size(); order++) {
        System.out.println(names[inLayer.get(order).index()] + ": layer " + layer + ", order " + order);
      }
    }
  }
}
