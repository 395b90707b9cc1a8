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
        int r0 = NodeSorter.compare(context.nodeRank[edge1.target().index()],
                                 context.nodeRank[edge2.target().index()]);
        if (r0 != 0) {
            return r0;
        }

        //STEP2: check target edge rank
        int layer1, layer2;
        // layer1 and layer2 hold the edge indices, reused by the later steps.
        r0 = NodeSorter.compare(context.targetEdgeRank[layer1 = edge1.index()],
                                 context.targetEdgeRank[layer2 = edge2.index()]);
        if (r0 != 0) {
            return r0;
        }

        //STEP3: edges with a target priority come first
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

        //STEP4: check source node rank
        r0 = NodeSorter.compare(context.nodeRank[edge1.source().index()],
                                 context.nodeRank[edge2.source().index()]);
        if (r0 != 0) {
            return r0;
        }

        //STEP5: check source edge rank
        r0 = NodeSorter.compare(context.sourceEdgeRank[layer1],
                                 context.sourceEdgeRank[layer2]);
        if (r0 != 0) {
            return r0;
        }

        //STEP6: edges with a source priority come first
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

        //STEP7: give up!
        return 0;
    }

}
