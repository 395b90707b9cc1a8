package layout.reflect;

/**
 * A map from the nodes of a graph to int values.
 */
public interface IntNodeMap extends DataProvider {
}
