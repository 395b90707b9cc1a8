package diagram.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.reflect.Graph;
import app.reflect.HierarchyNode;
import diagram.io.UnsupportedVersionException;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import layout.geom.Point;
import org.junit.jupiter.api.Test;
import v.geom.Box;

class PolyLineEdgeViewTest {
  private final Graph graph = new Graph();
  private final HierarchyNode a = graph.createNode();
  private final HierarchyNode b = graph.createNode();
  private final NodeView left = new NodeView(-10, -10, 20, 20);
  private final NodeView right = new NodeView(90, -10, 20, 20);

  private PolyLineEdgeView view(HierarchyNode target, NodeView targetView) {
    PolyLineEdgeView view = new PolyLineEdgeView();
    view.setEdge(graph.createEdge(a, target), left, targetView);
    return view;
  }

  @Test
  void addsVerticesIntoTheSegmentThatWasHit() {
    PolyLineEdgeView view = view(b, right);
    ControlPoint bend = view.appendVertex(50, 40);
    assertEquals(2, view.findSegmentIndex(70, 20));
    assertEquals(0, view.findSegmentIndex(50, 0));
    // The point (25,20) lies halfway from the origin to the bend at (50,40), so the new vertex
    // comes before the bend.
    ControlPoint added = view.addVertexAtPoint(25, 20);
    assertSame(added, view.getPoints().first());
    assertSame(bend, view.getPoints().last());
    // A 4 by 4 box around the bend hits the edge; a box at y -20 does not.
    assertTrue(view.intersectsRect(new Rectangle2D.Double(48, 38, 4, 4), false));
    assertFalse(view.intersectsRect(new Rectangle2D.Double(40, -20, 5, 5), false));
  }

  @Test
  void boundsTakeInVisibleLabels() {
    PolyLineEdgeView view = view(b, right);
    view.addLabel(new EdgeLabel("x", null, new Box(new Point(40, 30), new Point(60, 50)), true));
    // A label with empty text adds nothing, despite its 500 by 500 box.
    view.addLabel(new EdgeLabel("", null, new Box(new Point(0, 0), new Point(500, 500)), true));
    view.updatePath();
    // A height of 50 reaches the bottom of the labelled box at y 50.
    assertEquals(new Rectangle2D.Float(0, 0, 101, 50), view.computeBounds(null));
  }

  @Test
  void routesASelfLoopAboveItsNode() {
    PolyLineEdgeView loop = view(a, left);
    loop.getShape();
    assertEquals(1, loop.pointCount());
    // The single loop point sits at y -30, 20 above y -10, where the node view starts.
    assertEquals(-30, loop.getPoints().firstControlPoint().getY());
  }

  @Test
  void keepsItsStateAndTheCurvedFlagAcrossWritingAndCopying() throws Exception {
    PolyLineEdgeView view = view(b, right);
    view.appendVertex(50, 40);
    view.setCurved(true);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
      // writeState and readState must agree on the format, the curved flag included.
      view.writeState(out);
    }
    PolyLineEdgeView read = view(b, right);
    read.readState(new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())));
    assertTrue(read.getCurved());
    assertEquals(40, read.getPoints().firstControlPoint().getY());

    PolyLineEdgeView copy = (PolyLineEdgeView) view.createCopy(view);
    assertTrue(copy.getCurved());
    copy.appendVertex(1, 1);
    // copyState puts back the state of view, which drops the vertex added to copy.
    new EdgeMemento(copy, view).copyState();
    assertEquals(1, copy.pointCount());

    ByteArrayOutputStream future = new ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(future)) {
      // A stream that starts with the version byte 2 is rejected.
      out.writeByte(2);
    }
    assertThrows(UnsupportedVersionException.class,
        () -> read.readState(new ObjectInputStream(new ByteArrayInputStream(future.toByteArray()))));
  }
}
