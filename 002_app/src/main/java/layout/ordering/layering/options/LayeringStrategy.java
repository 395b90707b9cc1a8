package layout.ordering.layering.options;

import layout.ordering.LayoutGraph;

/**
 * A way to layer a graph; the result goes into the context.
 */
public interface LayeringStrategy {
  /**
   * The result goes into context; nothing is returned.
   */
  void applyLayering(LayoutGraph graph, LayeringOptions options, LayoutContext context);
}
