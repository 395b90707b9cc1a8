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
        int layer1, layer2;
        int r0 = NodeSorter.compare(context.targetEdgeRank[layer1 = edge1.index()],
                                 context.targetEdgeRank[layer2 = edge2.index()]);
        if (r0 != 0) {
            return r0;
        }

        //STEP2: edges with a target priority come first
        int reversedOrder1 = context.targetEdgePriority[layer1];
        int reversedOrder2 = context.targetEdgePriority[layer2];
        // Only a positive value counts as a priority, and two prioritized edges are ordered by
        // that value. The same rule applies on the source side in STEP5.
        if (reversedOrder1 > 0) {
            if (reversedOrder2 > 0) {
                return NodeSorter.compare(reversedOrder1, reversedOrder2);
            }
            return -1; //e1 before e2
        } else if (reversedOrder2 > 0) {
            return 1; //e2 before e1
        }

        //STEP3: check source node rank
        r0 = NodeSorter.compare(context.nodeRank[edge1.source().index()],
                                 context.nodeRank[edge2.source().index()]);
        if (r0 != 0) {
            return r0;
        }

        //STEP4: check source edge rank
        r0 = NodeSorter.compare(context.sourceEdgeRank[layer1],
                                 context.sourceEdgeRank[layer2]);
        if (r0 != 0) {
            return r0;
        }

        //STEP5: edges with a source priority come first
        reversedOrder1 = context.sourceEdgePriority[layer1];
        reversedOrder2 = context.sourceEdgePriority[layer2];
        if (reversedOrder1 > 0) {
            if (reversedOrder2 > 0) {
                return NodeSorter.compare(reversedOrder1, reversedOrder2);
            }
            return -1; //e1 before e2
        } else if (reversedOrder2 > 0) {
            return 1; //e2 before e1
        }

        //STEP6: give up!
        return 0;
    }

}
