package com.jetbrains.php.lang.psi.elements;

import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.JBIterable;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * PSI of PHP: GroupStatement.
 */
public interface GroupStatement extends Statement {
  Condition<PsiElement> INSTANCEOF = element -> element instanceof GroupStatement;

  PsiElement @NotNull [] getStatements();

  /** The statements of the group, in order. */
  default @NotNull JBIterable<Statement> statements() {
    // getStatements returns any PsiElement, so the filter keeps only the Statement instances, in
    // order.
    return JBIterable.of(getStatements()).filter(Statement.class);
  }

  /** The group's statement when it holds exactly one, else null. */
  default @Nullable Statement getOnlyStatement() {
    // For example, { return; } yields the return, while {} and { $a; $b; } yield null.
    return statements().single();
  }
}
