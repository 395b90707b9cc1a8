package app.reflect;

import layout.reflect.DataProvider;

/**
 * A map from the edges of a graph to values, as Graph.createEdgeMap hands it out.
 */
public interface IntEdgeMap extends DataProvider {
}
