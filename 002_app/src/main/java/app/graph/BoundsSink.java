package app.graph;

import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

/**
 * Grows the bounds to hold every line it receives. Bounds with a negative width or height count
 * as empty and take the first line's bounds.
 */
class BoundsSink implements LineHandler {
  private final ArrowPainter painter;
  private final Rectangle2D bounds;

  BoundsSink(ArrowPainter painter, Rectangle2D bounds) {
    this.painter = painter;
    this.bounds = bounds;
  }

  public void handle(Line2D line) {
    // A zero width or height does not count as empty: such bounds are unioned, so their corner
    // stays inside the result.
    if (bounds.getWidth() < 0 || bounds.getHeight() < 0) {
      bounds.setFrame(line.getBounds2D());
    } else {
      bounds.add(line.getBounds2D());
    }
  }
}
