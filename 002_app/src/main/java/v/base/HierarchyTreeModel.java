package v.base;

import java.util.ArrayList;

/**
 * A list that keeps its items in the order they were appended.
 */
public class HierarchyTreeModel extends ArrayList<Object> {
  /**
   * Same as add, so the list order is the order of the calls.
   */
  public void append(Object item) {
    add(item);
  }
}
