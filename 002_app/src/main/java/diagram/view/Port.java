package diagram.view;

import java.awt.geom.Rectangle2D;

/**
 * Where an edge view meets a node: an offset from the node's center.
 */
public class Port {
  private final double dx;
  private final double dy;

  public Port(double dx, double dy) {
    this.dx = dx;
    this.dy = dy;
  }

  public double getX(NodeView node) {
    // A port of (0, 0) sits at the node's center; (5, -3) adds 5 to x and takes 3 from y.
    return node.getCenterX() + dx;
  }

  public double getY(NodeView node) {
    return node.getCenterY() + dy;
  }

  /**
   * Grows the bounds to take in this port on the node.
   */
  public void addBounds(Rectangle2D bounds, NodeView node) {
    bounds.add(getX(node), getY(node));
  }
}
