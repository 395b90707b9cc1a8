package layout.ordering.checks;

import java.util.HashMap;
import java.util.Map;

import app.reflect.Graph;
import app.reflect.HierarchyNode;
import app.reflect.NodeCursor;
import app.reflect.NodeDataMap;
import app.reflect.NodeList;

/**
 * Reads the grouping of a graph: the data registered under PARENT_KEY names each node's group
 * node, or null for a node at the top level. A node that is some node's parent is a group. The
 * top level itself is the root, null.
 */
public class LayoutChecker {
  public static final Object PARENT_KEY = "layout.ordering.checks.LayoutChecker.PARENT_KEY";

  /**
   * Keyed by parent, with null for the top level; each node of the graph is in exactly one list.
   */
  private final Map<HierarchyNode, NodeList> children = new HashMap<>();

  public LayoutChecker(Graph graph) {
    // Without grouping data, every node counts as top level.
    NodeDataMap parents = graph.getDataProvider(PARENT_KEY);
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      HierarchyNode parent = parents == null ? null : (HierarchyNode) parents.get(nc.node());
      children.computeIfAbsent(parent, p -> new NodeList()).add(nc.node());
    }
  }

  /**
   * Whether the graph carries grouping data at all.
   */
  public static boolean isApplicable(Graph graph) {
    return graph.getDataProvider(PARENT_KEY) != null;
  }

  /**
   * Whether the graph can be taken as a whole: it has no group with nodes in it.
   */
  public static boolean isValid(Graph graph) {
    for (HierarchyNode parent : new LayoutChecker(graph).children.keySet()) {
      // Any key other than null means some node sits inside a group.
      if (parent != null) {
        return false;
      }
    }
    return true;
  }

  public HierarchyNode getRoot() {
    return null;
  }

  public boolean isGroup(HierarchyNode node) {
    // A group is a node that some node names as its parent; the root, null, is never a group even
    // though it has children.
    return node != null && children.containsKey(node);
  }

  /**
   * The nodes directly in the group, or the top-level nodes for the root.
   */
  public NodeList getChildren(HierarchyNode node) {
    // A node that is unknown or has no children gets a new empty list that the checker does not
    // keep.
    return children.getOrDefault(node, new NodeList());
  }

  public void dispose() {
    children.clear();
  }
}
