package com.jetbrains.php.refactoring.unwrap;

/** Base of the unwrappers of an if statement and of its elseif and else branches. */
public abstract class PhpIfBaseUnwrapper extends PhpUnwrapper {
  /**
   * Adds no behaviour; subclasses give the description and applicability.
   */
  protected PhpIfBaseUnwrapper(String description) {
    super(description);
  }
}
