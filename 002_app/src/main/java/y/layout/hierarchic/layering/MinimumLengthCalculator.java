/*
 * Writes a value for each node into a node map, based on the node and its right neighbor in the
 * same layer, and then, for edge spacing, lowers that value for narrow neighbors whose single
 * edges meet at one node. applyEdgeSpacing first calls applyMinimumLengths, so both bounds should
 * be set before either runs. Only left nodes of a pair are written, so the last node of each layer
 * gets no value. Between the two passes, edges on chains through nodes with layerIds data are
 * linked to the edge at the chain's end.
 */
package y.layout.hierarchic.layering;

import layout.ordering.LayoutGraph;
import app.reflect.NodeDataMap;
import app.reflect.NodeList;
import layout.reflect.NodeMap;
import app.reflect.NodeCursor;
import app.reflect.Edge;
import app.reflect.HierarchyNode;

class MinimumLengthCalculator {
    /**
     * Value given to the left node when both neighbors are taller than 1.
     */
    double lowerBound;
    /**
     * Value given when both neighbors are shorter than 1, and in the fallback case.
     */
    double upperBound;

    public MinimumLengthCalculator() {
        /*NOP*/
    }

    public void setLowerBound(double lowerBound) {
        this.lowerBound = lowerBound;
    }

    public void setUpperBound(double upperBound) {
        this.upperBound = upperBound;
    }

    public void applyMinimumLengths(LayoutGraph graph, NodeList[] layers, NodeMap frozenNodes) {

        // each node of a layer gets a value depending on itself and its right neighbor
        int i = 0;
        for (; i < layers.length; i++) {
            NodeCursor nc = layers[i].nodes();
            // An empty layer has no pairs, and a layer with one node gets no value because the
            // inner loop starts after it.
            if (!nc.ok()) {
                continue;
            }
            HierarchyNode leftNode = nc.node();
            double leftRest = graph.getHeight(leftNode);
            nc.next();
            for (; nc.ok(); nc.next()) {
                HierarchyNode rightNode = nc.node();
                double rightRest = graph.getHeight(rightNode);
                // Heights pick the case, and a height of exactly 1 matches neither of the first
                // two tests; for example heights 0.5 (left, degree 0) and 3 fall through to the
                // third branch and store 0.
                if (rightRest > 1 && leftRest > 1) {
                    frozenNodes.setDouble(leftNode, lowerBound);
                } else if (rightRest < 1 && leftRest < 1) {
                    frozenNodes.setDouble(leftNode, upperBound);
                } else if (leftRest < 1 && leftNode.degree() == 0) {
                    frozenNodes.setDouble(leftNode, 0); // the left node has no edges
                } else if (rightRest < 1 && rightNode.degree() == 0) {
                    frozenNodes.setDouble(leftNode, 0); // the right node has no edges
                } else {
                    frozenNodes.setDouble(leftNode, upperBound);
                }
                // Slides the pair one step, so each node after the first becomes the next left
                // node.
                leftNode = rightNode;
                leftRest = rightRest;
            }
        }
    }


    /**
     * Expects layerIds to return null for nodes without data; frozenNodes ends with the values of
     * applyMinimumLengths, lowered where two narrow neighbors share an edge end.
     */
    public void applyEdgeSpacing(LayoutGraph graph, NodeList[] layers,
                                 NodeDataMap layerIds, NodeMap frozenNodes) {
        applyMinimumLengths(graph, layers, frozenNodes);

        // For each edge on a chain through nodes that have layerIds data, these arrays
        // store the edge of the chain's end node where the chain starts.
        Edge[] hDownLinks = new Edge[graph.edgeCount()];
        // Both arrays are indexed by edge index and hold null for edges on no chain.
        Edge[] vDownLinks = new Edge[graph.edgeCount()];

        // fill the arrays by walking over the nodes that have layerIds data
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            HierarchyNode n = nc.node();
            // Chains are walked only from nodes without layerIds data, which serve as their ends.
            if (layerIds.get(n) != null) {
                continue;
            }

            for (Edge vUpLink = n.firstInEdge(); vUpLink != null; vUpLink = vUpLink.nextInEdge()) {
                Edge link = vUpLink;
                HierarchyNode start = link.source();
                // Follows first in-edges back through nodes with data, mapping each edge passed to
                // vUpLink, the edge entering n; each such node needs an in-edge for the walk to
                // continue.
                while (layerIds.get(start) != null) {
                    vDownLinks[link.index()] = vUpLink;
                    link = start.firstInEdge();
                    start = link.source();
                }
            }
            for (Edge hUpLink = n.firstOutEdge(); hUpLink != null; hUpLink = hUpLink.nextOutEdge()) {
                Edge link = hUpLink;
                HierarchyNode start = link.target();
                // The same walk runs forward along first out-edges, mapping each edge passed to
                // hUpLink.
                while (layerIds.get(start) != null) {
                    hDownLinks[link.index()] = hUpLink;
                    link = start.firstOutEdge();
                    start = link.target();
                }
            }
        }

        // neighboring small nodes whose single edges share an end node get the distance
        // of the edge ends minus half their widths as value
        for (int i = 0; i < layers.length; i++) {
            NodeCursor nc = layers[i].nodes();
            if (!nc.ok()) {
                continue;
            }
            HierarchyNode leftNode = nc.node();
            double leftRest = graph.getWidth(leftNode);
            nc.next();
            for (; nc.ok(); nc.next()) {
                HierarchyNode rightNode = nc.node();
                double rightRest = graph.getWidth(rightNode);
                // Only pairs where both widths are at most 1 are considered; wider neighbors keep
                // the value from applyMinimumLengths.
                if (rightRest <= 1 && leftRest <= 1) {
                    Edge lpar, rpar;
                    boolean sharedSource = false;
                    if (rightNode.inDegree() == 1 && leftNode.inDegree() == 1) {
                        lpar = leftNode.firstInEdge();
                        rpar = rightNode.firstInEdge();
                        // When both nodes carry layerIds data, their in-edges are replaced by
                        // their hDownLinks entries before the shared-source test.
                        if (layerIds.get(rightNode) != null && layerIds.get(leftNode) != null) {
                            lpar = hDownLinks[lpar.index()];
                            rpar = hDownLinks[rpar.index()];
                        }
                        // the two edges share the same source node
                        if (lpar.source() == rpar.source()) {
                            // For example, source points at x 10 and 14 with widths 0.5 and 1 give
                            // 4 minus 0.75, which is 3.25.
                            double dist = Math.abs(graph.getSourcePoint(lpar).x -
                                                     graph.getSourcePoint(rpar).x) - 0.5 * (rightRest + leftRest);
                            // Only lowers the value, so the result is the smaller of the earlier
                            // value and this distance.
                            if (frozenNodes.getDouble(leftNode) > dist) {
                                frozenNodes.setDouble(leftNode, dist);
                            }
                            sharedSource = true;
                        }
                    }
                    if (rightNode.outDegree() == 1 && leftNode.outDegree() == 1) {
                        lpar = leftNode.firstOutEdge();
                        rpar = rightNode.firstOutEdge();
                        // The same substitution is made with vDownLinks for the out-edges.
                        if (layerIds.get(rightNode) != null && layerIds.get(leftNode) != null) {
                            lpar = vDownLinks[lpar.index()];
                            rpar = vDownLinks[rpar.index()];
                        }
                        // the two edges share the same target node
                        if (lpar.target() == rpar.target()) {
                            double dist = Math.abs(graph.getTargetPoint(lpar).x -
                                                     graph.getTargetPoint(rpar).x) - 0.5 * (rightRest + leftRest);
                            double current = frozenNodes.getDouble(leftNode);
                            // After a shared source, taking the max with current keeps the target
                            // pass from lowering the value the source pass left.
                            if (sharedSource) {
                                dist = Math.max(dist, current);
                            }
                            if (dist < current) { // take min.
                                frozenNodes.setDouble(leftNode, dist);
                            }
                        }
                    }
                }
                leftNode = rightNode;
                leftRest = rightRest;
            }
        }
    }
}
