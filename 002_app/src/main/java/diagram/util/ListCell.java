package diagram.util;

/**
 * A cell of a linked list: its value and the cell after it.
 */
public final class ListCell {
  private final Object value;
  /**
   * CellList keeps this in step with next; it is null for the first cell.
   */
  ListCell previous;
  ListCell next;

  ListCell(Object value) {
    this.value = value;
  }

  public Object getValue() {
    return value;
  }

  public ListCell next() {
    return next;
  }
}
