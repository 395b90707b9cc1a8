package app.graph;

import v.geom.Box;

/**
 * A label the graph view draws.
 */
abstract class LabelItem {
  abstract Box getShape();
}
