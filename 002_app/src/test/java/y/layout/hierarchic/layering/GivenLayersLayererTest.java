package y.layout.hierarchic.layering;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import app.reflect.Edge;
import app.reflect.HierarchyNode;
import layout.ordering.LayoutGraph;
import layout.ordering.layering.options.LayeringOptions;
import layout.ordering.layering.options.LayoutContext;
import layout.reflect.EdgeList;
import layout.reflect.NodeMap;
import org.junit.jupiter.api.Test;

/**
 * Node ids 5, 7 and 12 are sparse on purpose; the layers come out as 0, 1 and 2, in id order.
 */
class GivenLayersLayererTest {
  @Test
  void layersACycleByCompactedIdsAndLeavesTheGraphAsGiven() {
    LayoutGraph graph = new LayoutGraph();
    NodeMap ids = graph.createNodeMap();
    HierarchyNode a = graph.createNode(), b = graph.createNode(), c = graph.createNode();
    ids.setInt(a, 5);
    ids.setInt(b, 7);
    ids.setInt(c, 12);
    graph.createEdge(a, b);
    graph.createEdge(b, c);
    Edge back = graph.createEdge(c, a);
    graph.addDataProvider(GivenLayersLayerer.layerIdKey, ids);

    LayoutContext context = new LayoutContext();
    new GivenLayersLayerer().applyLayering(graph, new LayeringOptions(), context);

    // The cycle's edge c→a runs from layer 2 back to layer 0, so it alone is reported as reversed,
    // while the graph keeps it as created.
    assertEquals(3, context.getLayerCount());
    assertEquals(0, context.getLayers().getInt(a));
    assertEquals(1, context.getLayers().getInt(b));
    assertEquals(2, context.getLayers().getInt(c));
    assertEquals(1, context.getReversedEdges().size());
    assertSame(back, context.getReversedEdges().get(0));
    assertSame(c, back.source());
    assertSame(back, a.firstInEdge());
  }

  @Test
  void needsLayerIdsUnlessTheGraphIsEmpty() {
    LayoutGraph graph = new LayoutGraph();
    // An empty graph needs no ids and gives zero layers; once a node exists, an id map with no
    // entry for it is rejected.
    assertEquals(0, new GivenLayersLayerer().layerWithOrder(graph, graph.createNodeMap(), new EdgeList()));
    graph.createNode();
    assertThrows(IllegalArgumentException.class,
        () -> new GivenLayersLayerer().layerWithOrder(graph, graph.createNodeMap(), new EdgeList()));
  }
}
