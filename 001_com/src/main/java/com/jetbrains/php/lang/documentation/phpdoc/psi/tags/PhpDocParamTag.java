/*
 * A tag that names a variable and gives it a type.
 */
package com.jetbrains.php.lang.documentation.phpdoc.psi.tags;

import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * PSI of PHP: PhpDocParamTag.
 */
public interface PhpDocParamTag extends PhpDocTag {
  /**
   * May be null.
   */
  @Nullable String getVarName();

  boolean isOptional();

  boolean isVariadic();

  /**
   * Never null, unlike getVarName.
   */
  @NotNull PhpType getTypeFromAst();
}
