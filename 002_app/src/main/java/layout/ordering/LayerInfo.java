package layout.ordering;

/**
 * The layer data of one layering pass, as the caller of the layering hands it in.
 */
public interface LayerInfo {
}
