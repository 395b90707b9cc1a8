/*
 * A tag that carries the PhpDocProperty it declares.
 */
package com.jetbrains.php.lang.documentation.phpdoc.psi.tags;

import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocProperty;

/**
 * PSI of PHP: PhpDocPropertyTag.
 */
public interface PhpDocPropertyTag extends PhpDocTag {
  PhpDocProperty getProperty();
}
