package v.geom;

import layout.geom.Point;

/**
 * An axis-parallel box, given by its top left and bottom right corners.
 */
public class Box {
  public final double x;
  public final double y;
  public final double width;
  public final double height;

  public Box(Point topLeft, Point bottomRight) {
    x = topLeft.x;
    y = topLeft.y;
    // Width and height come out negative when the corners are swapped, and then contains is false
    // for every point.
    width = bottomRight.x - topLeft.x;
    height = bottomRight.y - topLeft.y;
  }

  /**
   * Whether the point lies inside the box; a point on its border counts only when border is true.
   */
  public boolean contains(double px, double py, boolean border) {
    // For the box from (0,0) to (10,10), the point (10,5) counts only when border is true.
    if (border) {
      return px >= x && px <= x + width && py >= y && py <= y + height;
    }
    return px > x && px < x + width && py > y && py < y + height;
  }
}
