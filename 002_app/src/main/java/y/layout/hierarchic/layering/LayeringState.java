/*
 * Holds the graph data, layer info and order info of one layering state, read and written through
 * static accessors that take the instance as their first argument.
 */
package y.layout.hierarchic.layering;

import layout.ordering.GraphData;
import layout.ordering.LayerInfo;
import layout.ordering.OrderInfo;

class LayeringState {

    private GraphData graphData;

    private LayerInfo layerInfo;

    private OrderInfo order;

    LayeringState(GraphData graphData, LayerInfo layerInfo, OrderInfo order) {
        this.graphData = graphData;
        this.layerInfo = layerInfo;
        this.order = order;
    }

    static GraphData getGraphData(LayeringState ls) {
        return ls.graphData;
    }

    /**
     * The setters return the value just stored, so a call can be used inside an expression.
     */
    static GraphData setGraphData(LayeringState ls, GraphData gd) {
        return ls.graphData = gd;
    }

    static LayerInfo setLayerInfo(LayeringState ls, LayerInfo i) {
        return ls.layerInfo = i;
    }

    static LayerInfo getLayerInfo(LayeringState ls) {
        return ls.layerInfo;
    }

    /**
     * The order has no setter and stays as it was given to the constructor.
     */
    static OrderInfo getOrder(LayeringState ls) {
        return ls.order;
    }

}
