package app.graph;

import java.awt.Graphics2D;
import java.awt.geom.Line2D;

/**
 * Draws the marks that painters set on points.
 */
final class Markers {
  /**
   * Each arm reaches 4 from the center, so the cross is 8 by 8.
   */
  private static final double HALF_SIZE = 4;

  private Markers() {
  }

  /**
   * Draws a cross centered on the point.
   */
  static void drawMarker(Graphics2D graphics, double x, double y) {
    // The first stroke runs top-left to bottom-right, the second bottom-left to top-right.
    graphics.draw(new Line2D.Double(x - HALF_SIZE, y - HALF_SIZE, x + HALF_SIZE, y + HALF_SIZE));
    graphics.draw(new Line2D.Double(x - HALF_SIZE, y + HALF_SIZE, x + HALF_SIZE, y - HALF_SIZE));
  }
}
