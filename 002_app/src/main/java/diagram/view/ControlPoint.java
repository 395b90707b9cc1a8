package diagram.view;

/**
 * A bend of an edge view: a point the edge is drawn through.
 */
public class ControlPoint {
  private final EdgeView owner;
  private final double x;
  private final double y;

  public ControlPoint(EdgeView owner, double x, double y) {
    this.owner = owner;
    this.x = x;
    this.y = y;
  }

  public double getX() {
    return x;
  }

  public double getY() {
    return y;
  }
}
