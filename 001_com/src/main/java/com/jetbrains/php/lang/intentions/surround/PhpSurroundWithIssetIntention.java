/*
 * Surround intention that wraps the enclosing statement in if(isset(expr)); the base class only
 * needs this callee name.
 */
package com.jetbrains.php.lang.intentions.surround;

import com.intellij.openapi.util.NlsSafe;

import org.jetbrains.annotations.NotNull;

public final class PhpSurroundWithIssetIntention extends PhpSurroundWithCallBaseIntention {
  public static final String CALLEE_NAME = "isset";

  @Override
  protected @NotNull @NlsSafe String getCalleeName() {
    return CALLEE_NAME;
  }
}
