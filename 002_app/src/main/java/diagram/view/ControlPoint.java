package diagram.view;

import layout.geom.Point;

/**
 * A bend of an edge view: a point the edge is drawn through.
 */
public class ControlPoint extends Point {
  /**
   * setPoints and readState create points with the new view as owner.
   */
  private final EdgeView owner;

  public ControlPoint(EdgeView owner, double x, double y) {
    super(x, y);
    this.owner = owner;
  }
}
