package diagram.view;

import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import app.reflect.Edge;
import diagram.util.ListCell;

/**
 * The view of a graph edge in a diagram: the nodes and ports it joins, the control points it is
 * drawn through, its labels, and the path that a subclass routes through them. A change
 * invalidates the path; updatePath routes it again from the ports' places.
 */
public abstract class EdgeView {
  /**
   * setPoints and readState replace this list instead of editing it, so a list taken earlier from
   * getPoints is no longer the view's.
   */
  protected ControlPointList points = new ControlPointList();
  protected final GeneralPath path = new GeneralPath();
  protected Rectangle2D.Float cachedBounds;
  /**
   * Starts true so that the first getShape routes the path.
   */
  private boolean pathDirty = true;
  private Edge edge;
  private NodeView sourceNode;
  private NodeView targetNode;
  /**
   * Both ports sit at the node centers until they are replaced.
   */
  private Port sourcePort = new Port(0, 0);
  private Port targetPort = new Port(0, 0);
  private final List<EdgeLabel> labels = new ArrayList<>();
  private final Point2D.Double sourcePoint = new Point2D.Double();
  private final Point2D.Double targetPoint = new Point2D.Double();
  private boolean selected;
  private Object sourceEnd;
  private Object targetEnd;
  private Object appearance;
  private Object labelLayout;

  protected EdgeView() {
  }

  /**
   * A view of the same edge, ends, ports, labels and look, with copies of the other's control
   * points.
   */
  protected EdgeView(EdgeView other) {
    // setEdge also invalidates, so the copy routes its own path on first use.
    setEdge(other.edge, other.sourceNode, other.targetNode);
    sourcePort = other.sourcePort;
    targetPort = other.targetPort;
    // The label objects are shared with the other view; only the control points are copied.
    labels.addAll(other.labels);
    // The copies get this view as their owner.
    setPoints(other.points);
    sourceEnd = other.sourceEnd;
    targetEnd = other.targetEnd;
    appearance = other.appearance;
    labelLayout = other.labelLayout;
  }

  public abstract EdgeView createCopy(EdgeView edge);

  /**
   * Routes the path from start to end and returns the route style it drew.
   */
  protected abstract byte computeRouteStyle(Point2D start, Point2D end);

  /**
   * Both node views must be set before getShape or updatePath, which read their centers.
   */
  public void setEdge(Edge edge, NodeView source, NodeView target) {
    this.edge = edge;
    sourceNode = source;
    targetNode = target;
    invalidate();
  }

  public Edge getEdge() {
    return edge;
  }

  public NodeView getSourceNode() {
    return sourceNode;
  }

  public NodeView getTargetNode() {
    return targetNode;
  }

  public Port getSourcePort() {
    return sourcePort;
  }

  public Port getTargetPort() {
    return targetPort;
  }

  public int pointCount() {
    return points.size();
  }

  public ControlPoint appendVertex(double x, double y) {
    ControlPoint point = new ControlPoint(this, x, y);
    points.append(point);
    invalidate();
    return point;
  }

  public ControlPointList getPoints() {
    return points;
  }

  /**
   * Takes copies of the given control points in place of this view's own.
   */
  public void setPoints(ControlPointList others) {
    ControlPointList copies = new ControlPointList();
    for (ListCell cell = others.firstCell(); cell != null; cell = cell.next()) {
      ControlPoint point = (ControlPoint) cell.getValue();
      copies.append(new ControlPoint(this, point.getX(), point.getY()));
    }
    // The copies are made before points is replaced, so passing getPoints() back in still works.
    points = copies;
    invalidate();
  }

  public int labelCount() {
    return labels.size();
  }

  public EdgeLabel getLabel(int index) {
    return labels.get(index);
  }

  public void addLabel(EdgeLabel label) {
    labels.add(label);
    invalidate();
  }

  public void invalidate() {
    pathDirty = true;
  }

  public boolean isPathDirty() {
    return pathDirty;
  }

  /**
   * Routes the path again between the ports and keeps its end points and bounds.
   */
  public void updatePath() {
    // Each end is its port offset added to the node's center.
    sourcePoint.setLocation(sourcePort.getX(sourceNode), sourcePort.getY(sourceNode));
    targetPoint.setLocation(targetPort.getX(targetNode), targetPort.getY(targetNode));
    // Reset first, because the subclass only appends to the path.
    path.reset();
    // The returned route style is not kept here.
    computeRouteStyle(sourcePoint, targetPoint);
    pathDirty = false;
    // After the first update, the old rectangle is reused rather than allocated again.
    cachedBounds = computeBounds(cachedBounds);
  }

  /**
   * The start of the path as it was last routed.
   */
  public Point2D getSourcePoint() {
    // This is the same object every time, changed in place by each update; copy it to keep a
    // value.
    return sourcePoint;
  }

  /**
   * The end of the path as it was last routed.
   */
  public Point2D getTargetPoint() {
    return targetPoint;
  }

  public Shape getShape() {
    // The path is routed lazily, only when something asks for its shape.
    if (pathDirty) {
      updatePath();
    }
    return path;
  }

  /**
   * 1 when the point lies within 5 of the path, else 0.
   */
  public int findSegmentIndex(double x, double y) {
    double[] coordinates = new double[6];
    double lastX = 0;
    double lastY = 0;
    // Flatness 1 turns curves into short line segments, so curved paths are tested too.
    for (PathIterator it = getShape().getPathIterator(null, 1); !it.isDone(); it.next()) {
      int type = it.currentSegment(coordinates);
      // Compares squared distances, so 25 stands for a distance of 5.
      if (type == PathIterator.SEG_LINETO && Line2D.ptSegDistSq(lastX, lastY, coordinates[0], coordinates[1], x, y) < 25) {
        return 1;
      }
      lastX = coordinates[0];
      lastY = coordinates[1];
    }
    return 0;
  }

  /**
   * The bounds of the path, put into re unless it is null.
   */
  Rectangle2D.Float computeBounds(Rectangle2D.Float re) {
    if (re == null) {
      re = new Rectangle2D.Float();
    }
    re.setRect(path.getBounds2D());
    return re;
  }

  public void setSelected(boolean selected) {
    this.selected = selected;
  }

  public Object getSourceEnd() {
    return sourceEnd;
  }

  public void setSourceEnd(Object sourceEnd) {
    this.sourceEnd = sourceEnd;
  }

  public Object getTargetEnd() {
    return targetEnd;
  }

  public void setTargetEnd(Object targetEnd) {
    this.targetEnd = targetEnd;
  }

  public Object getAppearance() {
    return appearance;
  }

  public void setAppearance(Object appearance) {
    this.appearance = appearance;
  }

  public Object getLabelLayout() {
    return labelLayout;
  }

  public void setLabelLayout(Object labelLayout) {
    this.labelLayout = labelLayout;
  }

  /**
   * Writes the control points: their number, then each one's x and y.
   */
  public void writeState(ObjectOutputStream s) throws IOException {
    // Format: an int count, then x and y as doubles for each point; readState reads the same
    // order.
    s.writeInt(points.size());
    for (ListCell cell = points.firstCell(); cell != null; cell = cell.next()) {
      ControlPoint point = (ControlPoint) cell.getValue();
      s.writeDouble(point.getX());
      s.writeDouble(point.getY());
    }
  }

  /**
   * Reads the control points that writeState wrote, in place of this view's own.
   */
  public void readState(ObjectInputStream s) throws IOException, ClassNotFoundException {
    // Replaced before reading, so a stream that fails midway leaves only the points read so far.
    points = new ControlPointList();
    // A count of 0 or less leaves the view with no points.
    for (int count = s.readInt(); count > 0; count--) {
      // Java evaluates arguments left to right, so x is read before y, as writeState wrote them.
      points.append(new ControlPoint(this, s.readDouble(), s.readDouble()));
    }
    invalidate();
  }
}
