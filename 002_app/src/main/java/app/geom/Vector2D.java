package app.geom;

/**
 * A direction in the plane that can be scaled to unit length.
 */
public class Vector2D {
  private double x;
  private double y;

  public Vector2D(double x, double y) {
    this.x = x;
    this.y = y;
  }

  public double getX() {
    return x;
  }

  public double getY() {
    return y;
  }

  /**
   * Scales this vector to length 1; the zero vector stays as it is.
   */
  public void normalize() {
    // hypot avoids the overflow and underflow of squaring x and y directly. (3, 4) has length 5
    // and becomes (0.6, 0.8).
    double length = Math.hypot(x, y);
    // Dividing the zero vector by its length would give NaN.
    if (length > 0) {
      x /= length;
      y /= length;
    }
  }
}
