package layout.ordering;

/**
 * The layout data of an edge, as the caller of a layering hands it in.
 */
public interface GraphData {
  boolean isPrioritized();
}
