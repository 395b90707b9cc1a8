package y.layout.hierarchic.layering;

import java.util.Comparator;

import layout.util.NodeSorter;
import app.reflect.Edge;

/**
 * Uses the same six keys as TieBreakEdgeComparator, but checks the target side before the source
 * side.
 */
class EdgeDirectionComparator implements Comparator {


    private final HierarchicLayeringContext context;


    EdgeDirectionComparator(HierarchicLayeringContext context) {
        this.context = context;
    }


    /**
     * Returns 0 only when all six keys agree, so a sort with this comparator leaves such edges in
     * no defined order.
     */
    public int compare(Object o1, Object o2) {
        Edge edge1 = (Edge) o1;
        Edge edge2 = (Edge) o2;

        //STEP1: check target node rank
        int result = NodeSorter.compare(context.nodeRank[edge1.target().index()],
                                 context.nodeRank[edge2.target().index()]);
        if (result != 0) {
            return result;
        }

        //STEP2: check target edge rank
        int edgeIndex1, edgeIndex2;
        // The edge indices are reused by the later steps.
        result = NodeSorter.compare(context.targetEdgeRank[edgeIndex1 = edge1.index()],
                                 context.targetEdgeRank[edgeIndex2 = edge2.index()]);
        if (result != 0) {
            return result;
        }

        //STEP3: edges with a target priority come first
        int priority1 = context.targetEdgePriority[edgeIndex1];
        int priority2 = context.targetEdgePriority[edgeIndex2];
        if (priority1 > 0) {
            if (priority2 > 0) {
                return NodeSorter.compare(priority1, priority2);
            }
            return -1; //e1 before e2
        } else if (priority2 > 0) {
            return 1; //e2 before e1
        }

        //STEP4: check source node rank
        result = NodeSorter.compare(context.nodeRank[edge1.source().index()],
                                 context.nodeRank[edge2.source().index()]);
        if (result != 0) {
            return result;
        }

        //STEP5: check source edge rank
        result = NodeSorter.compare(context.sourceEdgeRank[edgeIndex1],
                                 context.sourceEdgeRank[edgeIndex2]);
        if (result != 0) {
            return result;
        }

        //STEP6: edges with a source priority come first
        priority1 = context.sourceEdgePriority[edgeIndex1];
        priority2 = context.sourceEdgePriority[edgeIndex2];
        if (priority1 > 0) {
            if (priority2 > 0) {
                return NodeSorter.compare(priority1, priority2);
            }
            return -1; //e1 before e2
        } else if (priority2 > 0) {
            return 1; //e2 before e1
        }

        //STEP7: give up!
        return 0;
    }

}
