package diagram.view;

import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

import diagram.util.ListCell;

/**
 * Builds the path of an edge view from its end points and control points. Each method returns the
 * route style it drew: 0 straight segments, 1 a curve, 2 a self loop.
 */
final class EdgePaths {
  private EdgePaths() {
  }

  static byte computePolyline(EdgeView view, GeneralPath path, Point2D start, Point2D end) {
    path.moveTo(start.getX(), start.getY());
    for (ListCell cell = view.points.firstCell(); cell != null; cell = cell.next()) {
      ControlPoint point = (ControlPoint) cell.getValue();
      path.lineTo(point.getX(), point.getY());
    }
    path.lineTo(end.getX(), end.getY());
    return 0;
  }

  /**
   * Each control point pulls the curve toward it; the curve passes through the midpoints between
   * neighbouring control points.
   */
  static byte computeCurved(EdgeView view, GeneralPath path, Point2D start, Point2D end) {
    path.moveTo(start.getX(), start.getY());
    for (ListCell cell = view.points.firstCell(); cell != null; cell = cell.next()) {
      ControlPoint point = (ControlPoint) cell.getValue();
      ListCell next = cell.next();
      // Between points (0, 0) and (10, 4), the curve passes through (5, 2); after the last point
      // it goes to the end.
      double toX = next == null ? end.getX() : (point.getX() + ((ControlPoint) next.getValue()).getX()) / 2;
      double toY = next == null ? end.getY() : (point.getY() + ((ControlPoint) next.getValue()).getY()) / 2;
      path.quadTo(point.getX(), point.getY(), toX, toY);
    }
    // With no control points the loop adds nothing, so a straight line joins start and end.
    if (view.points.size() == 0) {
      path.lineTo(end.getX(), end.getY());
    }
    return 1;
  }

  /**
   * A loop from the start to the end that reaches the first control point's height.
   */
  static byte computeSelfLoop(EdgeView view, GeneralPath path, Point2D start, Point2D end) {
    // This needs at least one control point; with none, top is null and the next line throws.
    ControlPoint top = view.points.firstControlPoint();
    // A top 40 above the start gives a reach of 20, the sideways pull of each handle.
    double reach = Math.abs(top.getY() - start.getY()) / 2;
    path.moveTo(start.getX(), start.getY());
    path.curveTo(start.getX() - reach, top.getY(), end.getX() + reach, top.getY(), end.getX(), end.getY());
    return 2;
  }
}
