package layout.ordering;

/**
 * The group of a node for CrossingReducer: whether the group may move, and its place on the line.
 */
public class NodeSortKey {
  private final boolean movable;
  private int order;

  public NodeSortKey(boolean movable, int order) {
    this.movable = movable;
    this.order = order;
  }

  public boolean isMovable() {
    return movable;
  }

  public int getOrder() {
    return order;
  }

  /**
   * Only the order can change; movable is fixed when the key is made.
   */
  public void setOrder(int order) {
    this.order = order;
  }
}
