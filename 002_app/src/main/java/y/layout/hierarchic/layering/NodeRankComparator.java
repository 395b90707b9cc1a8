/*
 * Compares nodes by the entries of the context's node order array at their node indices, using
 * NodeSorter.compare.
 */
package y.layout.hierarchic.layering;

import java.util.Comparator;

import app.reflect.HierarchyNode;
import layout.util.NodeSorter;

/**
 * Helper class for comparing nodes based on their rank.
 */
class NodeRankComparator implements Comparator {

    private final HierarchicLayeringContext context;

    NodeRankComparator(HierarchicLayeringContext context) {
        this.context = context;
    }

    public int compare(Object o1, Object o2) {
        // The array is fetched on every comparison, so it must hold an entry for the index of each
        // node being sorted.
        return NodeSorter.compare(HierarchicLayeringContext.getNodeOrder(context)[((HierarchyNode) o1).index()],
                                 HierarchicLayeringContext.getNodeOrder(context)[((HierarchyNode) o2).index()]);
    }

}
