package layout.ordering;

import app.reflect.Edge;
import app.reflect.HierarchyNode;

/**
 * A LayoutGraph whose port and path styles can be set.
 */
public class LayoutGraphBuilder extends LayoutGraph {
  /**
   * The styles are read back per node through getPortStyles of LayoutGraph.
   */
  public void setPortStyles(HierarchyNode node, PortStyle[] styles) {
    portStyles.put(node, styles);
  }

  public void setPathStyles(Edge edge, PathStyle[] styles) {
    pathStyles.put(edge, styles);
  }
}
