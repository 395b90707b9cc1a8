package app.graph;

import layout.ordering.LayoutNodeRealizer;

/**
 * How the graph view holds a node: its size and place, as the layout's node realizer keeps them.
 */
public class NodeRealizer extends LayoutNodeRealizer {
}
