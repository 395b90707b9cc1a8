package diagram.view;

/**
 * A node as a diagram shows it: a box at a place.
 */
public class NodeView {
  private final double x;
  private final double y;
  private final double width;
  private final double height;

  public NodeView(double x, double y, double width, double height) {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
  }

  public double getHeight() {
    return height;
  }

  public double getCenterX() {
    // With x 10 and width 30, the center lies at 25.
    return x + width / 2;
  }

  public double getCenterY() {
    return y + height / 2;
  }
}
