package app.renrevio;

import java.util.Objects;

import app.reflect.HierarchyNode;

/**
 * An ordered pair of nodes; two pairs are equal when both their nodes are.
 */
final class NodePair {
  private final HierarchyNode first;
  private final HierarchyNode second;

  NodePair(HierarchyNode first, HierarchyNode second) {
    this.first = first;
    this.second = second;
  }

  public boolean equals(Object other) {
    // Nodes are compared by identity, and order counts: (a, b) never equals (b, a).
    return other instanceof NodePair && ((NodePair) other).first == first && ((NodePair) other).second == second;
  }

  public int hashCode() {
    return Objects.hash(first, second);
  }
}
