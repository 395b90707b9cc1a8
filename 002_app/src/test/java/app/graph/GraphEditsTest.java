/*
 * Tests graph editing helpers through their visible results: undo and redo of an edge edit, the
 * undo limit, copies recorded by a delegating copier, label sizes taken from a node, a node tree
 * model, and painter bounds.
 */
package app.graph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.reflect.Edge;
import app.reflect.Graph;
import app.reflect.HierarchyNode;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.font.FontRenderContext;
import layout.geom.Point;
import org.junit.jupiter.api.Test;

class GraphEditsTest {
  @Test
  void undoHistoryTakesAnEdgeBackAndMakesItAgain() {
    Graph graph = new Graph();
    HierarchyNode a = graph.createNode(), b = graph.createNode();
    Edge first = graph.createEdge(a, b), second = graph.createEdge(b, a);
    UndoHistory history = new UndoHistory();
    EdgeEdit edit = new EdgeEdit(graph, first);
    history.addEdit(edit);
    assertTrue(history.isUndoableOn(edit));
    history.undo();
    assertEquals(1, graph.edgeCount());
    assertNull(a.firstOutEdge());
    assertEquals(0, second.index());
    assertFalse(history.canUndo());
    // The second undo finds nothing left, so the redo brings first back; it returns at index 1,
    // after second, not at its old index 0.
    history.undo();
    history.redo();
    assertSame(first, a.firstOutEdge());
    assertEquals(1, first.index());
    assertFalse(history.canRedo());
  }

  @Test
  void undoHistoryDropsTheOldestEditsPastItsLimit() {
    UndoHistory history = new UndoHistory();
    history.setUndoLimit(1);
    Graph graph = new Graph();
    Edge edge = graph.createEdge(graph.createNode(), graph.createNode());
    EdgeEdit older = new EdgeEdit(graph, edge), newer = new EdgeEdit(graph, edge);
    history.addEdit(older);
    // With a limit of 1, adding newer drops older from the undo side, though older was never
    // undone.
    history.addEdit(newer);
    assertSame(newer, history.getEditTarget());
    assertFalse(history.isUndoableOn(older));
  }

  @Test
  void recordingDelegateRecordsEachCopyItsCopierMakes() {
    Graph source = new Graph();
    Edge edge = source.createEdge(source.createNode(), source.createNode());
    GraphCopyRecorder recorder = new GraphCopyRecorder();
    RecordingDelegate copier = new RecordingDelegate(recorder);
    Graph target = copier.createGraph();
    // All copies go through the delegate, which fills the recorder's maps keyed by the source
    // graph's items.
    HierarchyNode u = copier.copyNode(target, edge.source()), v = copier.copyNode(target, edge.target());
    Edge copy = copier.copyEdge(target, u, v, edge);
    assertSame(v, recorder.nodeCopies.get(edge.target()));
    assertSame(copy, recorder.edgeCopies.get(edge));
    assertSame(u, copy.source());
  }

  @Test
  void labelLayoutTakesTheSidesThePlacementAsksFromItsNode() {
    NodeRealizer node = new NodeRealizer();
    node.setSize(80, 40);
    FontRenderContext frc = new FontRenderContext(null, false, false);
    Font font = new Font(Font.SANS_SERIF, Font.PLAIN, 12);
    // Measured with the same font and render context the layout gets, so the expectation follows
    // the platform's font metrics.
    double textWidth = font.getStringBounds("label", frc).getWidth();
    LabelLayoutHandler layout = new LabelLayoutHandler();
    // With 1 the width stays the text's own and the height is the node's 40; with 3 the width is
    // the node's 80.
    TextLabel height = new TextLabel("label", font, node, 1), both = new TextLabel("label", font, node, 3);
    layout.layout(height, frc);
    layout.layout(both, frc);
    assertEquals(textWidth, height.width);
    assertEquals(40, height.height);
    assertEquals(80, both.width);
    assertFalse(both.updated);
    // x = 80 still counts as inside and x = 81 does not.
    assertTrue(layout.contains(both, 80, 40));
    assertFalse(layout.contains(both, 81, 20));
  }

  @Test
  void treeModelListsTheNodesUnderItsRoot() {
    Graph graph = new Graph();
    graph.createNode();
    HierarchyNode second = graph.createNode();
    GraphTreeModel model = new GraphTreeModel(graph);
    // The root's children are the graph's nodes in creation order; a node has none.
    assertEquals(2, model.getChildCount(model.getRoot()));
    assertSame(second, model.getChild(model.getRoot(), 1));
    assertEquals(1, model.getIndexOfChild(model.getRoot(), second));
    assertEquals(0, model.getChildCount(second));
  }

  @Test
  void paintersReportTheBoundsOfWhatTheyDraw() {
    assertEquals(new Rectangle(-10, 30, 20, 240),
        new GuideLinePainter(new GuideLineTracker(new Point(0, 100)), new Point(50, 200)).getBounds());
    // The line from (0, 0) to (20, 0) gets bounds 12 past each end and 2 to each side; adding (10,
    // 10) moves the bottom to y = 15.
    ArrowPainter painter = new ArrowPainter(0, 0, 20, 0);
    assertEquals(new Rectangle(-12, -2, 44, 4), painter.getBounds());
    painter.addPoint(new Point(10, 10));
    assertEquals(new Rectangle(-12, -2, 44, 17), painter.getBounds());
    // With no line, the point alone is framed 5 on each side.
    assertEquals(new Rectangle(5, 5, 10, 10), addMark(new ArrowPainter()).getBounds());
  }

  private static ArrowPainter addMark(ArrowPainter painter) {
    painter.addPoint(new Point(10, 10));
    return painter;
  }
}
