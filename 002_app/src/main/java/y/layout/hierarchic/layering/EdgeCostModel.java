package y.layout.hierarchic.layering;

import app.reflect.HierarchyNode;
import layout.ordering.LayoutGraph;

/**
 * The cost of a node in a layering, as the caller hands it in.
 */
interface EdgeCostModel {
  /**
   * The cost is given per node, not per edge.
   */
  double getCost(LayoutGraph graph, HierarchyNode node);
}
