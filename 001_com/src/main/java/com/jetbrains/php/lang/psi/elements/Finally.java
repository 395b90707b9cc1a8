package com.jetbrains.php.lang.psi.elements;

import org.jetbrains.annotations.Nullable;

/**
 * PSI of PHP: Finally.
 */
public interface Finally extends Statement {
  /**
   * Nullable like Catch.getStatement, so check it before walking the block.
   */
  @Nullable GroupStatement getStatement();
}
