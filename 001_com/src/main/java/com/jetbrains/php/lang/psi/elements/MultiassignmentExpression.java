/*
 * Declares an assignment that unpacks one value into several targets, giving the targets both as
 * parameters and as a variable list.
 */
package com.jetbrains.php.lang.psi.elements;

import java.util.List;
import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * PSI of PHP: MultiassignmentExpression.
 */
public interface MultiassignmentExpression extends AssignmentExpression {
  /**
   * Because this interface extends AssignmentExpression, AssignmentExpression.INSTANCEOF also
   * accepts these elements.
   */
  Condition<PsiElement> INSTANCEOF = element -> element instanceof MultiassignmentExpression;

  PsiElement @NotNull [] getParameters();

  @Nullable PsiElement getParameter(int i);
  @NotNull List<PhpPsiElement> getVariables();

}
