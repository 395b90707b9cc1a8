// Stand-in for the platform's TreeChooser: a dialog choosing one element (a class, a file …), with a filter on the
// elements it offers.
package com.intellij.ide.util;

public interface TreeChooser<T> {
  /** The chosen element, or null. */
  T getSelected();

  void select(T element);

  void showDialog();

  interface Filter<T> {
    boolean isAccepted(T element);
  }
}
