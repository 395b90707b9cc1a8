package diagram.view;

/** Restores the state of an edge from a snapshot edge. */
final class EdgeMemento implements Memento {

    private final EdgeView target;
    private final EdgeView source;

    /**
     * @param target the edge to restore
     * @param snapshot the edge holding the state to copy
     */
    public EdgeMemento(EdgeView target, EdgeView snapshot) {
        this.target = target;
        this.source = snapshot;
    }

    /**
     * Only clears the selection; the geometry is left unchanged.
     */
    public void reset() {
        target.setSelected(false);
    }


    /**
     * Copies points, end settings, appearance and label layout from the snapshot edge onto the
     * target.
     */
    public void copyState() {
        target.setPoints(source.getPoints());
        target.setSourceEnd(source.getSourceEnd());

        target.setTargetEnd(source.getTargetEnd());
        target.setAppearance(source.getAppearance());

        target.setLabelLayout(source.getLabelLayout());
    }
}
