package app.graph;

import java.awt.Font;

import layout.geom.Point;
import v.geom.Box;

/**
 * A text label of a node, at a place, with the size its text takes. Placement 1 gives it the node's
 * height, 2 the node's width, 3 both; any other placement keeps the text's size.
 */
class TextLabel extends LabelItem {
  final String text;
  final Font font;
  private final NodeRealizer realizer;
  int placement;
  boolean updated = true;
  double x;
  double y;
  double width;
  double height;

  TextLabel(String text, Font font, NodeRealizer realizer, int placement) {
    this.text = text;
    this.font = font;
    this.realizer = realizer;
    this.placement = placement;
  }

  NodeRealizer getRealizer() {
    return realizer;
  }

  /**
   * Height comes first, the reverse of the width-then-height order used elsewhere.
   */
  void setSize(double height, double width) {
    this.height = height;
    this.width = width;
  }

  Box getShape() {
    // The box spans width and height from (x, y): x 10, y 5, width 30 and height 12 give (10, 5)
    // to (40, 17).
    return new Box(new Point(x, y), new Point(x + width, y + height));
  }
}
