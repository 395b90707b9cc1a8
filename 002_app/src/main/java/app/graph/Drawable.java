package app.graph;

import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * Something that paints itself and knows the area it paints.
 */
interface Drawable {
  void paint(Graphics2D graphics);

  Rectangle getBounds();
}
