package com.jetbrains.php.lang.psi.elements;

import org.jetbrains.annotations.Nullable;

import com.intellij.psi.PsiElement;
import com.intellij.openapi.util.Condition;

/**
 * PSI of PHP: ElseIf.
 */
public interface ElseIf extends ControlStatement, StatementWithArgument {
  /**
   * Also satisfies ControlStatement.INSTANCEOF; its argument is the condition, through the default
   * below.
   */
  Condition<PsiElement> INSTANCEOF = element -> element instanceof ElseIf;

  /** The condition, under the name the inspections read it by. */
  default @Nullable PhpPsiElement getArgument() { return getCondition(); }
}
