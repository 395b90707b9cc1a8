package diagram.view;

import diagram.util.CellList;

/**
 * The control points of an edge view, from the source to the target.
 */
public class ControlPointList extends CellList {
  public ControlPoint firstControlPoint() {
    // Gives null when the list is empty.
    return (ControlPoint) first();
  }
}
