package graphs.core;

/**
 * An item that a viewport shows, as the viewport's user hands it in.
 */
public interface ViewItem {
}
