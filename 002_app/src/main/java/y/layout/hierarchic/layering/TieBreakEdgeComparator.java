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
        int r0 = NodeSorter.compare(context.nodeRank[edge1.source().index()],
                                 context.nodeRank[edge2.source().index()]);
        if (r0 != 0) {
            return r0;
        }

        //STEP2: check source edge rank
        int layer1, layer2;
        // layer1 and layer2 hold the edge indices. The later steps reuse them to index the
        // per-edge arrays.
        r0 = NodeSorter.compare(context.sourceEdgeRank[layer1 = edge1.index()],
                                 context.sourceEdgeRank[layer2 = edge2.index()]);
        if (r0 != 0) {
            return r0;
        }

        //STEP3: edges with a source priority come first
        int rev1 = context.sourceEdgePriority[layer1];
        int rev2 = context.sourceEdgePriority[layer2];
        // Only a positive value counts as a priority; zero or negative means none. Two prioritized
        // edges are ordered by that value.
        if (rev1 > 0) {
            if (rev2 > 0) {
                return NodeSorter.compare(rev1, rev2);
            }
            return -1; //e1 before e2
        } else if (rev2 > 0) {
            return 1; //e2 before e1
        }

        //STEP4: check target node rank
        r0 = NodeSorter.compare(context.nodeRank[edge1.target().index()],
                                 context.nodeRank[edge2.target().index()]);
        if (r0 != 0) {
            return r0;
        }

        //STEP5: check target edge rank
        r0 = NodeSorter.compare(context.targetEdgeRank[layer1],
                                 context.targetEdgeRank[layer2]);
        if (r0 != 0) {
            return r0;
        }

        //STEP6: edges with a target priority come first
        int reversedOrder1 = context.targetEdgePriority[layer1];
        int reversedOrder2 = context.targetEdgePriority[layer2];
        if (reversedOrder1 > 0) {
            if (reversedOrder2 > 0) {
                return NodeSorter.compare(reversedOrder1, reversedOrder2);
            }
            return -1; //e1 before e2
        } else if (reversedOrder2 > 0) {
            return 1; //e2 before e1
        }

        //STEP7: give up!
        return 0;
    }
}
