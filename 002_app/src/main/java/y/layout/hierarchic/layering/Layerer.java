package y.layout.hierarchic.layering;

import layout.ordering.LayoutGraph;
import layout.reflect.EdgeList;
import layout.reflect.NodeMap;

/**
 * Assigns each node of a graph to a layer.
 */
public interface Layerer {
  /**
   * Writes each node's layer into layers, reverses the edges that run against the layering and
   * adds them to reversed, and returns the number of layers.
   */
  int layerWithOrder(LayoutGraph graph, NodeMap layers, EdgeList reversed);
}
