package com.jetbrains.php.lang.psi.elements;


/**
 * PSI of PHP: Global.
 */
public interface Global extends Statement {
  /**
   * One entry per named variable; global $a, $b; gives two.
   */
  Variable[] getVariables();
}
