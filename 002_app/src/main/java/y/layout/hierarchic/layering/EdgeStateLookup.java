package y.layout.hierarchic.layering;

import app.reflect.Edge;
import layout.ordering.GraphData;

/**
 * Finds the layout data of an edge, as the caller of a layering hands it in.
 */
interface EdgeStateLookup {
  /**
   * The lookup goes by the edge alone; no graph is passed.
   */
  GraphData getGraphData(Edge edge);
}
