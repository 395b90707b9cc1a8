package layout.ordering;

import java.util.HashMap;
import java.util.Map;

import app.reflect.Edge;
import app.reflect.Graph;
import app.reflect.HierarchyNode;
import layout.geom.Point;

/**
 * A graph whose nodes have a size and a location and whose edges have end points and bends, each
 * held by the item's realizer, and whose nodes and edges may carry port and path styles.
 */
public class LayoutGraph extends Graph {
  private final Map<HierarchyNode, LayoutNodeRealizer> nodeRealizers = new HashMap<>();
  private final Map<Edge, EdgeRealizer> edgeRealizers = new HashMap<>();
  final Map<HierarchyNode, PortStyle[]> portStyles = new HashMap<>();
  final Map<Edge, PathStyle[]> pathStyles = new HashMap<>();

  public LayoutNodeRealizer getNodeRealizer(HierarchyNode node) {
    // Created on first request, so this never returns null; even a read adds an entry.
    return nodeRealizers.computeIfAbsent(node, n -> new LayoutNodeRealizer());
  }

  public EdgeRealizer getEdgeRealizer(Edge edge) {
    return edgeRealizers.computeIfAbsent(edge, e -> new EdgeRealizer());
  }

  /**
   * The port styles of the node; none unless a LayoutGraphBuilder set them.
   */
  public PortStyle[] getPortStyles(HierarchyNode node) {
    // Never null: a node without styles gets an empty array.
    return portStyles.getOrDefault(node, new PortStyle[0]);
  }

  /**
   * The path styles of the edge; none unless a LayoutGraphBuilder set them.
   */
  public PathStyle[] getPathStyles(Edge edge) {
    return pathStyles.getOrDefault(edge, new PathStyle[0]);
  }

  public double getWidth(HierarchyNode node) {
    // Asking for a size creates the realizer if it does not exist yet.
    return getNodeRealizer(node).getWidth();
  }

  public double getHeight(HierarchyNode node) {
    return getNodeRealizer(node).getHeight();
  }

  public Point getSourcePoint(Edge edge) {
    return getEdgeRealizer(edge).getSourcePoint();
  }

  public Point getTargetPoint(Edge edge) {
    return getEdgeRealizer(edge).getTargetPoint();
  }
}
