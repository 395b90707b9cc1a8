package app.graph;

/**
 * The painters' switch that ends a drawing after its first mark and turns marks upright; it is off.
 */
class Node {
  /**
   * Static, so one setting serves every painter; it starts false.
   */
  static boolean controlFlag;
}
