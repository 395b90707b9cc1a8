package app.renrevio;

import java.util.HashMap;
import java.util.Map;

import app.reflect.Graph;
import app.reflect.HierarchyNode;
import app.reflect.NodeList;
import layout.ordering.checks.LayoutChecker;

/**
 * The grouping that a decomposition walks through, group by group: the groups innermost first and
 * then the top level, the nodes in each, and the groups nested directly in each.
 */
class DecompositionState {
  private LayoutChecker checker;
  private final Map<HierarchyNode, NodeList> innerGroups = new HashMap<>();

  DecompositionState(Graph graph, LayoutChecker checker) {
    // A null checker makes a new one for the graph. release(Graph) disposes whichever checker is
    // held, including one that was handed in.
    this.checker = checker != null ? checker : new LayoutChecker(graph);
  }

  LayoutChecker checker() {
    return checker;
  }

  /**
   * Every group, each after the groups nested in it.
   */
  static NodeList createRootList(LayoutChecker checker) {
    NodeList groups = new NodeList();
    // This starts below the root, so the root itself never appears in the list.
    addGroups(checker, checker.getRoot(), groups);
    return groups;
  }

  private static void addGroups(LayoutChecker checker, HierarchyNode parent, NodeList groups) {
    for (HierarchyNode child : checker.getChildren(parent)) {
      if (checker.isGroup(child)) {
        // Recursing before adding puts each group after its nested groups: for root > A > B the
        // list is B, A.
        addGroups(checker, child, groups);
        groups.add(child);
      }
    }
  }

  void init(Graph graph, LayoutChecker checker, NodeList roots) {
    for (HierarchyNode root : roots) {
      NodeList groups = new NodeList();
      for (HierarchyNode child : checker.getChildren(root)) {
        if (checker.isGroup(child)) {
          groups.add(child);
        }
      }
      // Stores null rather than an empty list, so nodesFor(root) gives null both for a root with
      // no groups and for one init never saw.
      innerGroups.put(root, groups.isEmpty() ? null : groups);
    }
  }

  /**
   * The nodes directly in the root.
   */
  NodeList nodesFor(HierarchyNode root, LayoutChecker checker) {
    return checker.getChildren(root);
  }

  /**
   * The groups nested directly in the root, or null if there are none.
   */
  NodeList nodesFor(HierarchyNode root) {
    return innerGroups.get(root);
  }

  void release(Graph graph) {
    checker.dispose();
  }

  void release() {
    // This clears the groups only; the checker stays until release(Graph).
    innerGroups.clear();
  }
}
