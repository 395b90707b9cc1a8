package com.jetbrains.php.lang.psi.elements;

import com.intellij.psi.PsiElement;
import com.intellij.openapi.util.Condition;
import org.jetbrains.annotations.Nullable;

/**
 * PSI of PHP: PhpCase.
 */
public interface PhpCase extends ControlStatement {
  Condition<PsiElement> INSTANCEOF = element -> element instanceof PhpCase;

  @Nullable PhpPsiElement getCondition();

  /**
   * Narrows ControlStatement's return types: the body is a GroupStatement here.
   */
  @Nullable GroupStatement getStatement();

  /** The case's value, under the name the control flow builder reads it by. */
  default @Nullable PhpPsiElement getArgument() { return getCondition(); }
}
