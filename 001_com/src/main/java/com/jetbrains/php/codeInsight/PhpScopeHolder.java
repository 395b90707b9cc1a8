package com.jetbrains.php.codeInsight;

import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlow;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import java.util.Set;
import org.jetbrains.annotations.NotNull;

/**
 * A PSI element that has its own variable scope and control flow (file, function, namespace).
 */
public interface PhpScopeHolder extends PhpPsiElement {
  /**
   * A Condition matching scope holders, for tree searches that take one.
   */
  Condition<PsiElement> INSTANCE_OF = element -> element instanceof PhpScopeHolder;

  String getName();

  @NotNull PhpControlFlow getControlFlow();

  @NotNull PhpScope getScope();

  /**
   * Empty unless a holder overrides it.
   */
  default @NotNull Set<CharSequence> getPredefinedVariables() { return Set.of(); }
}
