package y.layout.hierarchic.layering;

/**
 * The ranks and priorities of one layering pass: per node (by node index) its rank and order, per
 * edge (by edge index) its rank and priority at the source and at the target end.
 */
class HierarchicLayeringContext {
  /**
   * Each array is indexed by node or edge index, so it must be sized to the node count or the edge
   * count.
   */
  int[] nodeRank;
  int[] nodeOrder;
  int[] sourceEdgeRank;
  int[] targetEdgeRank;
  int[] sourceEdgePriority;
  int[] targetEdgePriority;

  static int[] getNodeOrder(HierarchicLayeringContext context) {
    return context.nodeOrder;
  }
}
