package com.jetbrains.php.structureView;

/**
 * Ordering of structure-view nodes by the visibility of the members they show.
 */
public final class PhpVisibilityComparator {
  /** A node that knows its member's visibility: public 2, protected 1, private 0, and -1 for a node with none. */
  public interface AccessLevelSortOrderProvider {
    int getAccessLevelSortOrder();
  }

  /**
   * Holds only the nested interface and is not meant to be instantiated.
   */
  private PhpVisibilityComparator() {
  }
}
