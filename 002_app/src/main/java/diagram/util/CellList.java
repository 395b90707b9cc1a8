package diagram.util;

/**
 * A doubly linked list whose cells can be held on to, so values can be put in before or after a
 * known cell without a search.
 */
public class CellList {
  /**
   * first and last are null together, and only when size is 0; link and remove keep this.
   */
  private ListCell first;
  private ListCell last;
  private int size;

  public int size() {
    return size;
  }

  public ListCell firstCell() {
    return first;
  }

  public ListCell lastCell() {
    return last;
  }

  public Object first() {
    return first == null ? null : first.getValue();
  }

  public Object last() {
    return last == null ? null : last.getValue();
  }

  public Object elementAt(int index) {
    ListCell cell = first;
    for (int i = 0; i < index; i++) {
      // index must be below size; a larger one reaches a null cell and throws.
      cell = cell.next;
    }
    return cell.getValue();
  }

  /**
   * The first cell that holds the value, or null.
   */
  public ListCell findCell(Object value) {
    for (ListCell cell = first; cell != null; cell = cell.next) {
      // Matches by identity, not equals.
      if (cell.getValue() == value) {
        return cell;
      }
    }
    return null;
  }

  public void append(Object value) {
    // On an empty list, last is null, so the value goes first and is also last.
    insertAfter(value, last);
  }

  /**
   * Puts the value after the cell; a null cell puts it first.
   */
  public ListCell insertAfter(Object value, ListCell cell) {
    // A null cell gives the old first as the successor, so the new cell becomes first.
    return link(new ListCell(value), cell, cell == null ? first : cell.next);
  }

  /**
   * Puts the value before the cell; a null cell puts it last.
   */
  public ListCell insertBefore(Object value, ListCell cell) {
    return link(new ListCell(value), cell == null ? last : cell.previous, cell);
  }

  private ListCell link(ListCell cell, ListCell previous, ListCell next) {
    cell.previous = previous;
    cell.next = next;
    // With no previous cell, the new cell heads the list; with no next cell, it ends it.
    if (previous == null) {
      first = cell;
    } else {
      previous.next = cell;
    }
    if (next == null) {
      last = cell;
    } else {
      next.previous = cell;
    }
    size++;
    return cell;
  }

  /**
   * Takes the first cell that holds the value out; an absent value changes nothing.
   */
  public void remove(Object value) {
    ListCell cell = findCell(value);
    if (cell == null) {
      return;
    }
    if (cell.previous == null) {
      first = cell.next;
    } else {
      cell.previous.next = cell.next;
    }
    if (cell.next == null) {
      last = cell.previous;
    } else {
      cell.next.previous = cell.previous;
    }
    size--;
  }
}
