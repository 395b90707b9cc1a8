/*
 * A static statement that gives each declared variable as an assignment expression, in a non-null
 * list.
 */
package com.jetbrains.php.lang.psi.elements;

import java.util.List;
import org.jetbrains.annotations.NotNull;

/**
 * PSI of PHP: PhpStaticStatement.
 */
public interface PhpStaticStatement extends Statement {
  @NotNull List<AssignmentExpression> getDeclarations();
}
