package v.geom;

import layout.geom.Point;

/**
 * An axis-parallel box between its top left and its bottom right corner.
 */
public class Box {
  private final Point topLeft;
  private final Point bottomRight;

  public Box(Point topLeft, Point bottomRight) {
    this.topLeft = topLeft;
    this.bottomRight = bottomRight;
  }

  public Point getTopLeft() {
    return topLeft;
  }

  public Point getBottomRight() {
    return bottomRight;
  }
}
