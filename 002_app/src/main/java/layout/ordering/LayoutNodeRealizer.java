/*
 * Holds a node's location and size for LayoutGraph, which creates one per node on first request;
 * every value reads 0 until setLocation or setSize writes it.
 */
package layout.ordering;

/**
 * The size and location of a node in a LayoutGraph.
 */
public class LayoutNodeRealizer {
  private double x;
  private double y;
  private double width;
  private double height;

  public double getX() {
    return x;
  }

  public double getY() {
    return y;
  }

  public double getWidth() {
    return width;
  }

  public double getHeight() {
    return height;
  }

  public void setLocation(double x, double y) {
    this.x = x;
    this.y = y;
  }

  public void setSize(double width, double height) {
    this.width = width;
    this.height = height;
  }
}
