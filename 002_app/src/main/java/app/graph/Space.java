package app.graph;

/**
 * A space of items that a view paints.
 */
public interface Space {
}
