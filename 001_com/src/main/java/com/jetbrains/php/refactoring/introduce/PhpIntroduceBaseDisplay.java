package com.jetbrains.php.refactoring.introduce;

/** The view an introduce presenter drives (a dialog): it is shown, and tells whether it was confirmed. */
public interface PhpIntroduceBaseDisplay extends PhpIntroduceBaseSettings {
  void show();

  /**
   * Read by the presenter after show() to learn whether the view was confirmed.
   */
  boolean isOK();
}
