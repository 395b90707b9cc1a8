package layout.ordering;

import java.util.ArrayList;
import java.util.List;

import layout.geom.Point;

/**
 * The end points and the bends of an edge in a LayoutGraph. Both ends start at (0, 0).
 */
public class EdgeRealizer {
  private Point sourcePoint = new Point(0, 0);
  private Point targetPoint = new Point(0, 0);
  private final List<Point> points = new ArrayList<>();

  public Point getSourcePoint() {
    return sourcePoint;
  }

  public void setSourcePoint(Point point) {
    // The point is kept as given; Point cannot change, so no copy is needed.
    sourcePoint = point;
  }

  public Point getTargetPoint() {
    return targetPoint;
  }

  public void setTargetPoint(Point point) {
    targetPoint = point;
  }

  public int pointCount() {
    return points.size();
  }

  public Point getPoint(int index) {
    // index must be below pointCount.
    return points.get(index);
  }

  public void addPoint(double x, double y) {
    points.add(new Point(x, y));
  }
}
