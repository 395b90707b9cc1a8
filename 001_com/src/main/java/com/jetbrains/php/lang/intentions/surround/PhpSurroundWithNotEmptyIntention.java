/*
 * Surround intention whose callee "!empty" carries the negation, producing if(!empty(expr)) around
 * the enclosing statement.
 */
package com.jetbrains.php.lang.intentions.surround;

import com.intellij.openapi.util.NlsSafe;

import org.jetbrains.annotations.NotNull;

public final class PhpSurroundWithNotEmptyIntention extends PhpSurroundWithCallBaseIntention {
  public static final String CALLEE_NAME = "!empty";

  @Override
  protected @NotNull @NlsSafe String getCalleeName() {
    return CALLEE_NAME;
  }
}
