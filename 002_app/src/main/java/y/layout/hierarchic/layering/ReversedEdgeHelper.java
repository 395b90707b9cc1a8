package y.layout.hierarchic.layering;

import app.reflect.Edge;
import app.reflect.EdgeCursor;
import layout.reflect.EdgeList;
import app.reflect.Graph;
import layout.reflect.NodeMap;

public class ReversedEdgeHelper {
    
    private ReversedEdgeHelper() { }
    
    /**
     * Reverses every edge whose source has a larger layer in layers than its target, so all
     * edges run toward equal or larger values. The returned list is the input restoreEdges
     * expects.
     */
    public static EdgeList removeReversedEdges(Graph g, 
                                               NodeMap layers) {
        EdgeList reversedEdges = new EdgeList();
        for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            if (layers.getInt(e.source()) > layers.getInt(e.target())) {
                g.reverseEdge(e);
                reversedEdges.add(e);
            }
        }
        return reversedEdges;
    }

    /**
     * Reversing the same edges again undoes removeReversedEdges. Pass that exact list, and call
     * this only once per removal.
     */
    public static void restoreEdges(Graph g, EdgeList reversedEdges) {
        for (EdgeCursor ec = reversedEdges.edges(); ec.ok(); ec.next()) {
            g.reverseEdge(ec.edge());
        }
    }

}
