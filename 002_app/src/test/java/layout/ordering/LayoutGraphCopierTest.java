package layout.ordering;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import app.reflect.Edge;
import app.reflect.Graph;
import app.reflect.HierarchyNode;
import layout.geom.Point;
import org.junit.jupiter.api.Test;

class LayoutGraphCopierTest {
  @Test
  void copiesGeometryAndStylesIntoTheGraphItCreates() {
    LayoutGraphBuilder source = new LayoutGraphBuilder();
    HierarchyNode a = source.createNode(), b = source.createNode();
    source.getNodeRealizer(a).setSize(30, 20);
    source.getNodeRealizer(a).setLocation(5, 6);
    PortStyleCopy port = new PortStyleCopy();
    port.setSide(2);
    port.setOffset(1.5);
    source.setPortStyles(a, new PortStyle[] {port});
    Edge edge = source.createEdge(a, b);
    source.getEdgeRealizer(edge).setSourcePoint(new Point(1, 2));
    source.getEdgeRealizer(edge).addPoint(3, 4);

    LayoutGraphCopier copier = new LayoutGraphCopier();
    // Here createGraph gives a LayoutGraph, so the geometry and styles have somewhere to go.
    LayoutGraph target = (LayoutGraph) copier.createGraph();
    HierarchyNode a2 = copier.copyNode(target, a), b2 = copier.copyNode(target, b);
    Edge edge2 = copier.copyEdge(target, a2, b2, edge);

    assertEquals(30, target.getWidth(a2));
    assertEquals(6, target.getNodeRealizer(a2).getY());
    PortStyle copy = target.getPortStyles(a2)[0];
    // Styles are copied into new objects with equal values, not shared.
    assertNotSame(port, copy);
    assertEquals(2, copy.getSide());
    assertEquals(1.5, copy.getOffset());
    assertSame(b2, edge2.target());
    assertEquals(2, target.getSourcePoint(edge2).getY());
    // The bend (3,4) is copied as point 0 of the new edge.
    assertEquals(4, target.getEdgeRealizer(edge2).getPoint(0).getY());
  }

  @Test
  void copiesOtherGraphsByStructureOnly() {
    Graph source = new Graph();
    Edge edge = source.createEdge(source.createNode(), source.createNode());
    Graph target = new Graph();
    LayoutGraphCopier copier = new LayoutGraphCopier();
    HierarchyNode u = copier.copyNode(target, edge.source()), v = copier.copyNode(target, edge.target());
    assertSame(u, copier.copyEdge(target, u, v, edge).source());
    assertEquals(1, target.edgeCount());
  }
}
