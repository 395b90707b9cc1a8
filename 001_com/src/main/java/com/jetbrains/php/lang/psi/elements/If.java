package com.jetbrains.php.lang.psi.elements;

import com.intellij.psi.PsiElement;
import com.intellij.openapi.util.Condition;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * PSI of PHP: If.
 */
public interface If extends ControlStatement, StatementWithArgument {
  Condition<PsiElement> INSTANCEOF = element -> element instanceof If;

  /**
   * Never null, and empty when there is no elseif; getElseBranch is null when there is no else.
   */
  ElseIf @NotNull [] getElseIfBranches();

  @Nullable Else getElseBranch();

  /** The condition, under the name the inspections read it by. */
  default @Nullable PhpPsiElement getArgument() { return getCondition(); }
}
