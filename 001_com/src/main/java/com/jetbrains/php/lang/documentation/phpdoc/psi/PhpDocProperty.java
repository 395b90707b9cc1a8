/*
 * A Field declared in PhpDoc that also reports write access.
 */
package com.jetbrains.php.lang.documentation.phpdoc.psi;

import com.jetbrains.php.lang.psi.elements.Field;

/**
 * PSI of PHP: PhpDocProperty.
 */
public interface PhpDocProperty extends Field {
  boolean isWriteAccess();
}
