/*
 * A PhpDoc tag that also yields a type from its syntax tree.
 */
package com.jetbrains.php.lang.documentation.phpdoc.psi;

import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import org.jetbrains.annotations.NotNull;

/**
 * PSI of PHP: PhpDocMethodTag.
 */
public interface PhpDocMethodTag extends PhpDocTag {
  /**
   * Never null.
   */
  @NotNull PhpType getTypeFromAst();
}
