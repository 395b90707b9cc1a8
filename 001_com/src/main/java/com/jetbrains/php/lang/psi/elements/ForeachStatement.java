package com.jetbrains.php.lang.psi.elements;

import com.intellij.psi.PsiElement;
import com.intellij.openapi.util.Condition;
import java.util.List;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * PSI of PHP: ForeachStatement.
 */
public interface ForeachStatement extends PhpLoop, ControlStatement {
  /**
   * Also passes ControlStatement.INSTANCEOF, though getCondition here always returns null.
   */
  Condition<PsiElement> INSTANCEOF = element -> element instanceof ForeachStatement;

  @Nullable PhpPsiElement getArray();

  /** A foreach loop runs over its array and has no condition. */
  @Override
  default @Nullable PhpPsiElement getCondition() { return null; }

  /** The iterated expression, under the name the inspections read it by. */
  default @Nullable PhpPsiElement getArgument() { return getArray(); }

  /**
   * In foreach ($a as $k => $v), the key is $k and the value $v; either may be null.
   */
  @Nullable Variable getKey();

  @Nullable Variable getValue();

  @NotNull List<Variable> getVariables();
}
