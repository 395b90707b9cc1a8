/*
 * A match expression with an optional subject argument, its arms as a list, and a separate
 * accessor for the default arm, which may be null.
 */
package com.jetbrains.php.lang.psi.elements;

import java.util.List;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * PSI of PHP: PhpMatchExpression.
 */
public interface PhpMatchExpression extends PhpExpression {
  @Nullable PhpExpression getArgument();

  @NotNull List<PhpMatchArm> getMatchArms();

  @Nullable PhpDefaultMatchArm getDefaultMatchArm();
}
