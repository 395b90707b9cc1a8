// Stand-in for the platform's Macro: a named function a template variable's expression calls.
package com.intellij.codeInsight.template;

import com.intellij.codeInsight.lookup.LookupElement;

public abstract class Macro {
  public abstract String getName();

  public abstract Result calculateResult(Expression[] params, ExpressionContext context);

  public LookupElement[] calculateLookupItems(Expression[] params, ExpressionContext context) {
    return null;
  }
}
