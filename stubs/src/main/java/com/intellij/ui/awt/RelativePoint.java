// Stand-in for the platform's RelativePoint: a point in a component's coordinates, also read on the screen.
package com.intellij.ui.awt;

import javax.swing.SwingUtilities;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseEvent;

public class RelativePoint {
  private final Component myComponent;
  private final Point myPoint;

  public RelativePoint(Component component, Point point) {
    myComponent = component;
    myPoint = new Point(point);
  }

  public RelativePoint(MouseEvent event) {
    this(event.getComponent(), event.getPoint());
  }

  public Component getComponent() {
    return myComponent;
  }

  public Point getPoint() {
    return new Point(myPoint);
  }

  public Point getScreenPoint() {
    Point point = new Point(myPoint);
    SwingUtilities.convertPointToScreen(point, myComponent);
    return point;
  }
}
