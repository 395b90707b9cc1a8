package com.jetbrains.php.lang.psi.elements;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * PSI of PHP: If.
 */
public interface If extends ControlStatement {
  ElseIf @NotNull [] getElseIfBranches();

  @Nullable Else getElseBranch();
}
