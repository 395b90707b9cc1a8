package app.renrevio;

import app.reflect.BoolNodeMap;

/**
 * Left at each node that the chain walk has reached: the positions it labels the nodes with.
 */
final class NodeLabelling {
  /**
   * Holds the map itself, so later changes to it show through here.
   */
  private final BoolNodeMap positions;

  NodeLabelling(BoolNodeMap positions) {
    this.positions = positions;
  }
}
