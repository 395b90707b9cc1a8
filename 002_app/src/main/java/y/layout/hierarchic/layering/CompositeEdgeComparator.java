package y.layout.hierarchic.layering;

import java.util.Comparator;

import layout.ordering.GraphData;
import app.reflect.Edge;
import layout.util.ComparatorMarker;

/**
 * Helper class for comparing edges based on the data of the edges.
 * <p>
 * Edges whose data is prioritized appear before all others.
 */
class CompositeEdgeComparator implements Comparator, ComparatorMarker {

    private final EdgeStateLookup context;

    Comparator fallback;
    Comparator tieBreaker;

    CompositeEdgeComparator(EdgeStateLookup context, Comparator fallback, Comparator tieBreaker) {
        this.context = context;
        this.fallback = fallback;
        this.tieBreaker = tieBreaker;
    }

    /**
     * Prioritized edges sort before all others. Two prioritized edges go to tieBreaker, and any
     * other pair goes to fallback. Missing graph data counts as not prioritized.
     */
    public int compare(Object o1, Object o2) {
        GraphData gd1 = context.getGraphData((Edge) o1);
        GraphData gd2 = context.getGraphData((Edge) o2);
        if (gd1 != null && gd1.isPrioritized()) {
            if (gd2 != null && gd2.isPrioritized()) {
                return tieBreaker.compare(o1, o2);
            }
            return -1;
        }
        if (gd2 != null && gd2.isPrioritized()) {
            return 1;
        }
        return fallback.compare(o1, o2);
    }

}
