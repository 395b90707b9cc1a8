package y.layout.hierarchic.layering;

import java.util.Comparator;

import layout.util.NodeSorter;
import app.reflect.Edge;

/**
 *         A comparator for sorting edges by target side order, rank of source nodes
 *         and source side order.
 */

class EdgeSlotComparator implements Comparator {

    private final HierarchicLayeringContext context;

    EdgeSlotComparator(HierarchicLayeringContext context) {
        this.context = context;
    }

    /**
     * Looks at the target side first. Unlike EdgeDirectionComparator it never compares target node
     * rank, so edges into different nodes are ordered by slot alone. It returns 0 on a full tie.
     */
    public int compare(Object o1, Object o2) {
        Edge edge1 = (Edge) o1;
        Edge edge2 = (Edge) o2;

        //STEP1: check target edge rank
        int edgeIndex1, edgeIndex2;
        int result = NodeSorter.compare(context.targetEdgeRank[edgeIndex1 = edge1.index()],
                                 context.targetEdgeRank[edgeIndex2 = edge2.index()]);
        if (result != 0) {
            return result;
        }

        //STEP2: edges with a target priority come first
        int priority1 = context.targetEdgePriority[edgeIndex1];
        int priority2 = context.targetEdgePriority[edgeIndex2];
        // Only a positive value counts as a priority, and two prioritized edges are ordered by
        // that value. The same rule applies on the source side in STEP5.
        if (priority1 > 0) {
            if (priority2 > 0) {
                return NodeSorter.compare(priority1, priority2);
            }
            return -1; //e1 before e2
        } else if (priority2 > 0) {
            return 1; //e2 before e1
        }

        //STEP3: check source node rank
        result = NodeSorter.compare(context.nodeRank[edge1.source().index()],
                                 context.nodeRank[edge2.source().index()]);
        if (result != 0) {
            return result;
        }

        //STEP4: check source edge rank
        result = NodeSorter.compare(context.sourceEdgeRank[edgeIndex1],
                                 context.sourceEdgeRank[edgeIndex2]);
        if (result != 0) {
            return result;
        }

        //STEP5: edges with a source priority come first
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

        //STEP6: give up!
        return 0;
    }

}
