package app.graph;

/**
 * Decides whether a point lies on a single node.
 */
public interface NodeHitTester
{
    /**
     * Returns whether the given node is hit at the given coordinates.
     */
    public boolean hitTest(NodeObject node, double x, double y);
}
