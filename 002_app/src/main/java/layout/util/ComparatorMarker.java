package layout.util;

/**
 * Marks a comparator that orders items by their layout data.
 */
public interface ComparatorMarker {
}
