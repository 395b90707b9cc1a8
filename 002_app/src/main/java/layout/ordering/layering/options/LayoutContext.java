package layout.ordering.layering.options;

import layout.reflect.EdgeList;
import layout.reflect.NodeMap;

/**
 * The result of a layering run: each node's layer, the number of layers and the edges that run
 * against the layering.
 */
public class LayoutContext {
  /**
   * These fields are package-private, so only code in this package, such as LayeringBuilder, can
   * write the result.
   */
  NodeMap layers;
  int layerCount;
  EdgeList reversedEdges;

  public NodeMap getLayers() {
    return layers;
  }

  public int getLayerCount() {
    return layerCount;
  }

  public EdgeList getReversedEdges() {
    return reversedEdges;
  }
}
