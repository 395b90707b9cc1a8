package layout.geom;

/**
 * A point in the plane. It never changes.
 */
public class Point {
  public final double x;
  public final double y;

  public Point(double x, double y) {
    this.x = x;
    this.y = y;
  }

  public double getX() {
    return x;
  }

  public double getY() {
    return y;
  }

  public String toString() {
    // The point (1, 2) prints as (1.0, 2.0).
    return "(" + x + ", " + y + ")";
  }
}
