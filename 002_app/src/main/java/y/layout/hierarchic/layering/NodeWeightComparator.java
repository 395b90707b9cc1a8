/*
 * Compares nodes by the cost an EdgeCostModel gives each of them in compGraph, using
 * NodeSorter.compare.
 */
package y.layout.hierarchic.layering;

import java.util.Comparator;

import layout.util.NodeSorter;
import layout.ordering.LayoutGraph;
import app.reflect.HierarchyNode;

/**
 * Helper class for comparing nodes based on their cost.
 */
class NodeWeightComparator implements Comparator {

    private final EdgeCostModel costModel;
    private final LayoutGraph compGraph;

    NodeWeightComparator(EdgeCostModel costModel, LayoutGraph compGraph) {
        this.costModel = costModel;
        this.compGraph = compGraph;
    }

    /**
     * Costs are recomputed on every call, so a sort asks the model for each node's cost many
     * times, and the costs must not change during a sort for the order to stay consistent.
     */
    public int compare(Object o1, Object o2) {
        return NodeSorter.compare(costModel.getCost(compGraph, (HierarchyNode) o1),
                                 costModel.getCost(compGraph, (HierarchyNode) o2));
    }

}
