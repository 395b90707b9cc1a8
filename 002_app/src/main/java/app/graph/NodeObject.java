package app.graph;

/**
 * A node as the graph view shows it, as the view's user hands it in.
 */
public interface NodeObject {
}
