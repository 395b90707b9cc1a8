package com.jetbrains.php.lang.psi.elements;

import org.jetbrains.annotations.Nullable;

/**
 * PSI of PHP: PhpLoop.
 */
public interface PhpLoop extends Statement {
  /**
   * The nested statement may be null, so check it before walking it.
   */
  @Nullable Statement getStatement();
}
