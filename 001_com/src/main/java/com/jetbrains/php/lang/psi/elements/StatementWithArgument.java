/*
 * A statement that carries one optional argument element, which is null when absent.
 */
package com.jetbrains.php.lang.psi.elements;

import org.jetbrains.annotations.Nullable;

/**
 * PSI of PHP: StatementWithArgument.
 */
public interface StatementWithArgument extends Statement {
  @Nullable PhpPsiElement getArgument();
}
