package y.layout.hierarchic.layering;

import layout.util.NodeSorter;
import layout.ordering.layering.options.LayeringBuilder;
import layout.ordering.layering.options.LayeringOptions;
import layout.ordering.layering.options.LayeringStrategy;
import layout.ordering.layering.options.LayoutContext;
import layout.ordering.LayoutGraph;
import layout.reflect.IntNodeMap;
import app.reflect.NodeDataMap;
import layout.reflect.NodeMap;
import app.reflect.Graph;
import app.reflect.HierarchyNode;
import layout.reflect.EdgeList;

/**
 *         A layering strategy that assigns nodes to layers using existing index information.
 */
public class GivenLayersLayerer implements Layerer, LayeringStrategy {

    /**
     * Key under which the graph must register the layer ids read by layerWithOrder.
     */
    public static final Object layerIdKey = "y.layout.hierarchic.GivenLayersLayerer.LAYER_ID_KEY";

    /**
     * Copies the layer ids given by the source data into the layers map.
     * The list of occupied ids is compacted (i.e. gaps are removed)
     * and written into the layers map.
     * @return the number of layers
     */
    public int assignLayers(Graph g, NodeDataMap src, IntNodeMap layers) {
        if (g.isEmpty()) {
            return 0;
        }
        HierarchyNode[] nodes = g.getNodeArray();
        // The compaction only compares each id with the one before it, so it needs the nodes in
        // ascending id order.
        NodeSorter.sort(nodes, NodeSorter.createComparator(src));

        // compact layers.
        int lastId = src.getInt(nodes[0]);
        // Starting the offset at the first id maps the smallest id to layer 0.
        int offset = lastId;
        for (int i = 0; i < nodes.length; ++i) {
            int curId = src.getInt(nodes[i]);

            // increase offset by the size of the gap between this id and the last one,
            // so that no empty layers remain.
            if (curId - lastId > 1) {
                offset += (curId - lastId - 1);
            }

            layers.setInt(nodes[i], curId - offset);
            lastId = curId;
        }
        return lastId - offset + 1;
    }

    /**
     * An empty graph returns 0 before the key lookup, so it never throws. Edges that run to a
     * lower layer are reversed and appended to reversed; restoring them is up to the caller.
     */
    public int layerWithOrder(LayoutGraph g, NodeMap layers, EdgeList reversed) {
        if (g.isEmpty()) {
            return 0;
        }

        NodeDataMap src = g.getDataProvider(layerIdKey);
        if (src == null) {
            throw new IllegalArgumentException("Given graph does not yield LAYER_ID_KEY DataProvider");
        }
        int result = assignLayers(g, src, layers);
        EdgeList ls = ReversedEdgeHelper.removeReversedEdges(g, layers);
        reversed.addAll(ls);
        return result;
    }

    public void applyLayering(LayoutGraph graph, LayeringOptions options,
                              LayoutContext context) {
        new LayeringBuilder(this).apply(graph, options, context);
    }

}
