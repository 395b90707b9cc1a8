package y.layout.hierarchic.layering;

import java.util.Comparator;

import layout.util.NodeSorter;
import app.reflect.Edge;

/**
 *         A comparator for sorting edges by rank of source nodes, source side order,
 *         rank of target nodes and target side order.
 */
class TieBreakEdgeComparator implements Comparator {
    private final HierarchicLayeringContext context;

    TieBreakEdgeComparator(HierarchicLayeringContext context) {
        this.context = context;
    }


    /**
     * Orders edges by source node rank, source edge rank and source priority, then by the same
     * three keys on the target side. It returns 0 only when all six keys agree, so callers that
     * need a total order must break the remaining ties themselves.
     */
    public int compare(Object o1, Object o2) {
        Edge edge1 = (Edge) o1;
        Edge edge2 = (Edge) o2;
        //STEP1: check source node rank
        int result = NodeSorter.compare(context.nodeRank[edge1.source().index()],
                                 context.nodeRank[edge2.source().index()]);
        if (result != 0) {
            return result;
        }

        //STEP2: check source edge rank
        int edgeIndex1, edgeIndex2;
        // The later steps reuse the edge indices to index the per-edge arrays.
        result = NodeSorter.compare(context.sourceEdgeRank[edgeIndex1 = edge1.index()],
                                 context.sourceEdgeRank[edgeIndex2 = edge2.index()]);
        if (result != 0) {
            return result;
        }

        //STEP3: edges with a source priority come first
        int sourcePriority1 = context.sourceEdgePriority[edgeIndex1];
        int sourcePriority2 = context.sourceEdgePriority[edgeIndex2];
        // Only a positive value counts as a priority; zero or negative means none. Two prioritized
        // edges are ordered by that value.
        if (sourcePriority1 > 0) {
            if (sourcePriority2 > 0) {
                return NodeSorter.compare(sourcePriority1, sourcePriority2);
            }
            return -1; //e1 before e2
        } else if (sourcePriority2 > 0) {
            return 1; //e2 before e1
        }

        //STEP4: check target node rank
        result = NodeSorter.compare(context.nodeRank[edge1.target().index()],
                                 context.nodeRank[edge2.target().index()]);
        if (result != 0) {
            return result;
        }

        //STEP5: check target edge rank
        result = NodeSorter.compare(context.targetEdgeRank[edgeIndex1],
                                 context.targetEdgeRank[edgeIndex2]);
        if (result != 0) {
            return result;
        }

        //STEP6: edges with a target priority come first
        int targetPriority1 = context.targetEdgePriority[edgeIndex1];
        int targetPriority2 = context.targetEdgePriority[edgeIndex2];
        if (targetPriority1 > 0) {
            if (targetPriority2 > 0) {
                return NodeSorter.compare(targetPriority1, targetPriority2);
            }
            return -1; //e1 before e2
        } else if (targetPriority2 > 0) {
            return 1; //e2 before e1
        }

        //STEP7: give up!
        return 0;
    }
}
