package app.graph;

/**
 * Factory for node labels.
 */
public interface LabelFactory
{
    /**
     * Creates a new label for the given node realizer.
     *
     * @param renderer the node realizer to create the label for
     * @param owner the owner of the label
     * @param width the width of the label
     * @param height the height of the label
     * @param modelKey the label model to use
     * @return a new node label
     */
    public NodeLabel create(
        NodeRealizer renderer,
        LabelOwner owner,
        double width,
        double height,
        LabelModel modelKey);
}
