package com.jetbrains.php.lang.psi.stubs;

import org.jetbrains.annotations.Nullable;

/**
 * An element (or its stub) that exists only in a range of PHP language levels.
 */
public interface PhpAvailableInLanguageLevelRangeElement {
  /**
   * The bounds of the range as level names; either may be null.
   */
  @Nullable String getAvailableInLanguageLevelFrom();

  @Nullable String getAvailableInLanguageLevelTo();
}
