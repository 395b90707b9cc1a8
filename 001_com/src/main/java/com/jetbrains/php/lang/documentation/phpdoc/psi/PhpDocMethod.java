/*
 * A Method as declared in PhpDoc, with extra flags.
 */
package com.jetbrains.php.lang.documentation.phpdoc.psi;

import com.jetbrains.php.lang.psi.elements.Method;

/**
 * PSI of PHP: PhpDocMethod.
 */
public interface PhpDocMethod extends Method {
  /**
   * A shared zero-length result that avoids new allocations.
   */
  PhpDocMethod[] EMPTY_ARRAY = new PhpDocMethod[0];

  boolean isClosure();

  boolean isFinal();

  boolean isAbstract();

  boolean hasRefParams();
}
