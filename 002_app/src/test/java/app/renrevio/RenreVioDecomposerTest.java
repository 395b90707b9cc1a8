package app.renrevio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.reflect.BoolNodeMap;
import app.reflect.Graph;
import app.reflect.HierarchyNode;
import app.reflect.NodeCursor;
import layout.ordering.checks.LayoutChecker;
import layout.reflect.NodeMap;
import org.junit.jupiter.api.Test;

class RenreVioDecomposerTest {
  private static Graph graph(int nodeCount, int[][] edges) {
    Graph graph = new Graph();
    HierarchyNode[] nodes = new HierarchyNode[nodeCount];
    for (int i = 0; i < nodeCount; i++) {
      nodes[i] = graph.createNode();
    }
    for (int[] edge : edges) {
      graph.createEdge(nodes[edge[0]], nodes[edge[1]]);
    }
    return graph;
  }

  @Test
  void decomposesTwoParallelPathsIntoSeriesAndParallelNodes() {
    Graph diamond = graph(4, new int[][] {{0, 1}, {0, 2}, {1, 3}, {2, 3}});
    assertTrue(RenreVioDecomposer.isRenreVio(diamond));
    assertEquals(4, diamond.edgeCount());

    Graph decomposition = new Graph();
    // The decomposition is written into the second graph, and the diamond keeps its 4 edges.
    assertTrue(RenreVioDecomposer.decompose(diamond, decomposition, null));
    BoolNodeMap info = (BoolNodeMap) decomposition.getDataProvider(RenreVioDecomposer.decompositionKey);
    int[] types = new int[3];
    for (NodeCursor nc = decomposition.nodes(); nc.ok(); nc.next()) {
      types[((DecompositionInfo) info.get(nc.node())).getType()]++;
    }
    // The type counts 4, 2 and 1 give 7 nodes; with 6 edges, that is one edge fewer than nodes.
    assertEquals(4, types[0]);
    assertEquals(2, types[1]);
    assertEquals(1, types[2]);
    assertEquals(6, decomposition.edgeCount());
  }

  @Test
  void decomposesEachGroupOnItsOwnAndLeavesTheGraphWhole() {
    Graph graph = graph(7, new int[][] {{0, 1}, {1, 2}, {0, 2}, {3, 4}, {3, 5}, {4, 6}, {5, 6}});
    NodeMap parents = graph.createNodeMap();
    HierarchyNode[] nodes = graph.getNodeArray();
    // Nodes 3 to 6, which form a diamond, are placed inside node 1 of the triangle 0, 1, 2.
    for (int i = 3; i < 7; i++) {
      parents.set(nodes[i], nodes[1]);
    }
    graph.addDataProvider(LayoutChecker.PARENT_KEY, parents);
    assertTrue(RenreVioDecomposer.isRenreVio(graph));
    // The check must not change the graph it reads.
    assertEquals(7, graph.nodeCount());
    assertEquals(7, graph.edgeCount());
  }

  @Test
  void rejectsABridgeTwoSourcesAndACycle() {
    // The cases are an edge 1 to 2 linking the two paths, two sources 0 and 1, and a cycle 0, 1,
    // 2.
    assertFalse(RenreVioDecomposer.isRenreVio(graph(4, new int[][] {{0, 1}, {0, 2}, {1, 2}, {1, 3}, {2, 3}})));
    assertFalse(RenreVioDecomposer.isRenreVio(graph(3, new int[][] {{0, 2}, {1, 2}})));
    assertFalse(RenreVioDecomposer.isRenreVio(graph(3, new int[][] {{0, 1}, {1, 2}, {2, 0}})));
  }
}
