package layout.ordering;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.reflect.Graph;
import app.reflect.HierarchyNode;
import layout.ordering.checks.LayoutChecker;
import layout.reflect.NodeMap;
import org.junit.jupiter.api.Test;

class CrossingReducerTest {
  private final Graph graph = new Graph();
  private final NodeMap keys = graph.createNodeMap();

  private HierarchyNode node(boolean movable, int order) {
    HierarchyNode node = graph.createNode();
    keys.set(node, new NodeSortKey(movable, order));
    return node;
  }

  private int order(HierarchyNode node) {
    return ((NodeSortKey) keys.get(node)).getOrder();
  }

  @Test
  void placesAPathInItsOwnOrder() {
    // Every node starts at order 0; the reducer must spread the path so that neighbours end one
    // apart.
    HierarchyNode[] path = {node(true, 0), node(true, 0), node(true, 0), node(true, 0), node(true, 0)};
    for (int i = 0; i < path.length - 1; i++) {
      graph.createEdge(path[i], path[i + 1]);
    }
    CrossingReducer.minimizeCrossings(graph, keys);
    for (int i = 0; i < path.length - 1; i++) {
      assertEquals(1, Math.abs(order(path[i]) - order(path[i + 1])));
    }
  }

  @Test
  void fixedGroupsKeepTheirOrder() {
    // The fixed orders 2, 7 and 9 are renumbered 0, 1 and 2 in the same sequence, whether or not
    // an edge joins them.
    HierarchyNode first = node(false, 2), second = node(false, 7), third = node(false, 9);
    graph.createEdge(first, third);
    CrossingReducer.minimizeCrossings(graph, keys);
    assertEquals(0, order(first));
    assertEquals(1, order(second));
    assertEquals(2, order(third));
  }

  @Test
  void nodesOfOneGroupNodeAreDrawnTogether() {
    HierarchyNode a = node(true, 0), b = node(true, 0), c = node(true, 0), d = node(true, 0);
    HierarchyNode group = graph.createNode();
    NodeMap parents = graph.createNodeMap();
    parents.set(a, group);
    parents.set(d, group);
    // a and d share a group node, so they must end next to each other even though the path runs
    // through b and c.
    graph.addDataProvider(LayoutChecker.PARENT_KEY, parents);
    graph.createEdge(a, b);
    graph.createEdge(b, c);
    graph.createEdge(c, d);
    CrossingReducer.minimizeCrossingsWithDirection(graph, keys, 5, CrossingReducer.SWEEP_UP);
    assertEquals(1, Math.abs(order(a) - order(d)));
  }
}
