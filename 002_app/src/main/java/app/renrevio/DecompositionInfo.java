package app.renrevio;

import app.reflect.HierarchyNode;

/**
 * What a node of the decomposition stands for: an edge (type 0), a series reduction (1) or a
 * parallel one (2) between its two end nodes.
 */
final class DecompositionInfo {
  private final byte type;
  private final HierarchyNode source;
  private final HierarchyNode target;

  DecompositionInfo(byte type, HierarchyNode source, HierarchyNode target) {
    this.type = type;
    this.source = source;
    this.target = target;
  }

  /**
   * Returns 0, 1 or 2; the constructor takes any byte without checking it.
   */
  byte getType() {
    return type;
  }
}
