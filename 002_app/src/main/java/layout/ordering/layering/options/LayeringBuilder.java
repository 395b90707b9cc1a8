package layout.ordering.layering.options;

import layout.ordering.LayoutGraph;
import layout.reflect.EdgeList;
import layout.reflect.NodeMap;
import y.layout.hierarchic.layering.Layerer;
import y.layout.hierarchic.layering.ReversedEdgeHelper;

/**
 * Runs a layerer and puts its result into the context. The edges the layerer reversed are turned
 * back, so the graph is left as it was given.
 */
public class LayeringBuilder {
  private final Layerer layerer;

  public LayeringBuilder(Layerer layerer) {
    this.layerer = layerer;
  }

  /**
   * options is not read here.
   */
  public void apply(LayoutGraph graph, LayeringOptions options, LayoutContext context) {
    NodeMap layers = graph.createNodeMap();
    EdgeList reversed = new EdgeList();
    context.layerCount = layerer.layerWithOrder(graph, layers, reversed);
    // Turns the reversed edges back before the result is stored, so the graph keeps its own
    // directions while reversedEdges still lists those edges.
    ReversedEdgeHelper.restoreEdges(graph, reversed);
    context.layers = layers;
    context.reversedEdges = reversed;
  }
}
